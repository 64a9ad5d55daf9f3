/*
 * Static helpers for a view tree whose views may sit in docking frames, grouped into perspectives,
 * composites, tabs, placeholders and stacks. The filter constants are passed to
 * IPerspective.collectViews to pick views by docking state, and the walkers climb
 * IView.getParent() chains to find enclosing floating, composite, tabbed or dockable views. Other
 * helpers convert layout mode and side strings to and from ints, set focus, change borders, and
 * manage browser edit mode, browser column sets and temporary cloned browsers.
 * activateEnclosingDockable and activateViews queue their work through SwingThreadRunner instead
 * of running it at once.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.configuration.TypeConfigurationLoader;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.perspectives.PerspectiveManager;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandConfiguration;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plaf.ECSFixedTabbedPaneUI;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.TabbedPaneUI;

import org.apache.log4j.Logger;

public class ViewUtils {
  private static Logger log = Logger.getLogger(ViewUtils.class);

  /**
   * Accepts hidden docked views: the view must not float, must own a DockableFrame, and that frame
   * must report itself hidden.
   */
  public static final IViewFilter HIDDEN_VIEW_FILTER = new IViewFilter() {
    @Override
    public boolean accepts(IView view) {
      return !view.isFloating() && view.getDockableFrame() != null && view.getDockableFrame().isHidden();
    }
  };

  /**
   * Same test as HIDDEN_VIEW_FILTER, plus the view must agree to show in the views menu while
   * hidden.
   */
  public static final IViewFilter HIDDEN_VIEW_FOR_VIEWS_MENU_FILTER = new IViewFilter() {
    @Override
    public boolean accepts(IView view) {
      return !view.isFloating() && view.getDockableFrame() != null && view.getDockableFrame().isHidden() && view.showInViewsMenuIfHidden();
    }
  };

  /**
   * Tests only the frame's active flag, so a floating view with an active frame also passes.
   */
  public static final IViewFilter ACTIVE_VIEW_FILTER = new IViewFilter() {
    @Override
    public boolean accepts(IView view) {
        return view.getDockableFrame() != null && view.getDockableFrame().isActive();
    }
  };

  public static final IViewFilter DOCKABLE_VIEW_FILTER = new IViewFilter() {
    @Override
    public boolean accepts(IView view) {
      return view.getDockableFrame() != null;
    }
  };

  /**
   * Not instantiable; every member is static.
   */
  private ViewUtils() {
  }
  
  /**
   * Returns the frame's direct parent only when that parent is a JideTabbedPane; a null frame or
   * any other parent gives null.
   */
  public static JideTabbedPane getTabbedParent(DockableFrame frame) {
    if (frame ==null) {
      return null;
    }
    Container parent = frame.getParent();
    return parent instanceof JideTabbedPane ? (JideTabbedPane) parent : null;
  }

  public static Views getHiddenViews(IPerspective perspective) {
    return perspective.collectViews(HIDDEN_VIEW_FILTER);
  }

  public static Views getHiddenViewsForViewsMenu(IPerspective perspective) {
    return perspective.collectViews(HIDDEN_VIEW_FOR_VIEWS_MENU_FILTER);
  }

  public static Views getDockableViews(IPerspective perspective) {
    return perspective.collectViews(DOCKABLE_VIEW_FILTER);
  }

  /**
   * Checks only the views directly contained in the perspective's composite, not nested ones, and
   * returns the first whose frame is active.
   */
  public static IView getActiveTopLevelView(IPerspective perspective) {
    for (IView containedView : perspective.getComposite().getContainedViews()) {
      if (ACTIVE_VIEW_FILTER.accepts(containedView)) 
        return containedView;
    }
    return null;
  }
  /**
   * Matches are exact and case-sensitive; null or unknown text falls back to defaultMode. Example:
   * "AUTOHIDE" gives 2, "docked" gives defaultMode.
   */
  public static int stringToInitMode(String modeText, int defaultMode) {
    if (modeText == null) {
      return defaultMode;
    }
    if (modeText.equals("FLOATING")) {
      return 1;
    }
    if (modeText.equals("AUTOHIDE")) {
      return 2;
    }
    if (modeText.equals("AUTOHIDE_SHOWING")) {
      return 3;
    }
    if (modeText.equals("DOCKED")) {
      return 4;
    }
    if (modeText.equals("HIDDEN")) {
      return 0;
    }
    return defaultMode;
  }
  
  /**
   * Inverse of stringToInitMode for 0 to 4, so "AUTOHIDE" gives 2 and 2 gives "AUTOHIDE" again;
   * any other int gives "UNKNOWN".
   */
  public static String initModeToString(int mode) {
    switch (mode) {
    case 0: 
      return "HIDDEN";
    case 1: 
      return "FLOATING";
    case 2: 
      return "AUTOHIDE";
    case 3: 
      return "AUTOHIDE_SHOWING";
    case 4: 
      return "DOCKED";
    default:
      return "UNKNOWN";
    }
  }

  /**
   * Maps side names to the distinct powers of two 1, 2, 4, 8 and 16; null or unknown text falls
   * back to defaultSide.
   */
  public static int stringToInitSide(String sideText, int defaultSide) {
    if (sideText == null) {
      return defaultSide;
    }
    if (sideText.equals("CENTER")) {
      return 16;
    }
    if (sideText.equals("SOUTH")) {
      return 2;
    }
    if (sideText.equals("NORTH")) {
      return 1;
    }
    if (sideText.equals("EAST")) {
      return 4;
    }
    if (sideText.equals("WEST")) {
      return 8;
    }
    return defaultSide;
  }

  /**
   * Inverse of stringToInitSide; any int outside 1, 2, 4, 8 and 16 yields "UNKNOWN".
   */
  public static String initSideToString(int side) {
    switch (side) {
    case 2:
      return "SOUTH";
    case 16:
      return "CENTER";
    case 4:
      return "EAST";
    case 1:
      return "NORTH";
    case 8:
      return "WEST";
    default:
      return "UNKNOWN";
    }
  }

  /**
   * Search starts at the parent, so a floating view passed in is not returned for itself; the loop
   * ends at the first IFloatingView ancestor or the root.
   */
  public static IFloatingView getEnclosingFloatingView(IView view) {
    if (view == null) {
      return null;
    }
    IView current = view.getParent();
    IView floating = null;
    while (floating == null && current != null) {
      if (current instanceof IFloatingView) {
        floating = current;
      } else {
        current = current.getParent();
      }
    }
    return (IFloatingView) floating;
  }
  
  /**
   * Same upward walk as getEnclosingFloatingView, stopping at the nearest ICompositeView ancestor.
   */
  public static ICompositeView getEnclosingCompositeView(IView view) {
    if (view == null) {
      return null;
    }
    IView current = view.getParent();
    IView composite = null;
    while (composite == null && current != null) {
      if (current instanceof ICompositeView) {
        composite = current;
      } else {
        current = current.getParent();
      }
    }
    return (ICompositeView)composite;
  }

  /**
   * A tabbed ancestor whose own parent is a placeholder is skipped, and the search goes on to the
   * next tabbed ancestor above it.
   */
  public static ITabbedView getEnclosingTabbedView(IView view) {
    if (view == null) {
      return null;
    }
    IView current = view.getParent();
    IView tabbed = null;
    while (tabbed == null && current != null) {
      if (current instanceof ITabbedView && !(current.getParent() instanceof IPlaceholderView)) {
        tabbed = current;
      } else {
        current = current.getParent();
      }
    }
    return (ITabbedView) tabbed;
  }
  
  /**
   * Placeholder and stacked parents are not counted as parents; the recursion passes through them
   * until it reaches a parent of another kind or null.
   */
  public static IView getParentView(IView view) {
    if (view == null) {
      return null;
    }
    IView current = view.getParent();
    if (current instanceof IPlaceholderView) {
      return getParentView(current);
    }
    if (current instanceof IStackedView) {
      return getParentView(current);
    }
    return current;
  }

  /**
   * Unlike the other walkers this one tests the view itself first, so a view that owns a
   * DockableFrame is its own enclosing dockable.
   */
  public static IView getEnclosingDockable(IView view) {
    if (view == null) {
      return null;
    }
    IView current = view;
    IView dockable = null;
    while (dockable == null && current != null) {
      if (current.getDockableFrame() != null) {
        dockable = current;
      } else {
        current = current.getParent();
      }
    }
    return dockable;
  }

  /**
   * The lookup and activation both run later on the Swing thread; a frame that is already active
   * is left alone, and only debug logging records the outcome.
   */
  public static void activateEnclosingDockable(final IView view) {
    if (view == null) {
      return;
    }
    Runnable activator = new Runnable() {
      @Override
      public void run() {
        IView dockableView = getEnclosingDockable(view);
        if (dockableView == null) {
          if (log.isDebugEnabled()) {
            log.debug("activateEnclosingDockable ::: none found ::: " + view.getDescription());
          }
          return;
        }
        DockableFrame frame = dockableView.getDockableFrame();
        if (!frame.isActive()) {
          if (log.isDebugEnabled()) {
            log.debug("activateEnclosingDockable ::: activating ::: " + view.getDescription());
          }
          frame.getDockingManager().activateFrame(frame.getKey());
        } else {
          if (log.isDebugEnabled()) {
            log.debug("activateEnclosingDockable ::: already active ::: " + view.getDescription());
          }
        }
      }
    };
    SwingThreadRunner.invokeLater(activator);
  }

  /**
   * Starts at the parent and recurses up until a parent's description matches, returning null at
   * the root. The view itself must be non-null.
   */
  public static IView getEnclosing(IView view, ViewDescription description) {
    IView parent = view.getParent();
    if (parent == null) {
      return null;
    }
    if (parent.getDescription().matches(description)) {
      return parent;
    }
    return getEnclosing(parent, description);
  }

  /**
   * The climb starts at the component's parent, so a component registered itself as a view is not
   * found through its own entry. Returns null while the application or its perspective manager is
   * not yet set up.
   */
  public static IView getView(Component component) {
    if (!Application.isInitialized()) {
      return null;
    }
    PerspectiveManager perspectiveManager = Application.instance().getPerspectiveManager();
    if (perspectiveManager == null) {
      return null;
    }
    Component parent = component.getParent();
    while (parent != null) {
      IView view = perspectiveManager.get(parent);
      if (view != null) {
        return view;
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * Focus is refused only when a view is known and hidden from the user; with a null view the
   * component still gets focus.
   */
  public static void requestFocus(IView view, Component component) {
    if (view != null && !view.isVisibleForUser() ) {
      return;
    }
    if (component != null) {
      component.requestFocus();
    }
  }

  /**
   * Resolves the owning view from the component hierarchy so hidden views do not take focus.
   */
  public static void requestFocus(Component component) {
    if (component != null) {
      requestFocus(getView(component), component);
    }
  }
  
  /**
   * If the parent entity has no handle in this browser, nothing is appended, and debug logging
   * records the browser and ten stack frames.
   */
  public static void appendEntitiesInBrowser(IBrowser browser, Entity parent, Relation[] children) {
    EntityHandle[] handlesForEntity = browser.getHandlesForEntity(parent);
    if (handlesForEntity == null || handlesForEntity.length == 0) {
      if (log.isDebugEnabled()) {
        log.debug("appendEntitiesInBrowser ::: " + browser);
        log.debug("                        ::: no handle found for " + parent + "\n" + StringUtils.getStackTrace(10));
      }
      return;
    }
    // append the entities to the browser with the first handle for the given entity
    EntityHandle parentHandle = handlesForEntity[0];
    // The null argument and "default" are passed straight through to IBrowser.append, and the
    // children are appended under the first handle only.
    browser.append(parentHandle, children, null, "default", false);
  }
  
  /**
   * Shows the handle's entity view in its own perspective by description; a handle without an
   * entity view does nothing.
   */
  public static void showOriginView(CommandContext context, EntityHandle handle) {
    IView entityView = handle.getEntityView();
    if (entityView == null) {
      if (log.isDebugEnabled()) {
        log.debug("showOriginView ::: no entity view in " + handle);
      }
      return;
    }
    entityView.getPerspective().show(entityView.getDescription());
  }
  
  /**
   * True only when the nearest enclosing composite itself has a parent, meaning the view lies in a
   * composite nested inside another.
   */
  public static boolean isInSubcomposite(IView view) {
    if (view.getParent() == null) {
      return false;
    }
    ICompositeView enclosingCompositeView = getEnclosingCompositeView(view);
    if (enclosingCompositeView == null) {
      return false;
    }
    return enclosingCompositeView.getParent() != null;
  }
  
  /**
   * The filter is used only for its side effect: it marks each view deactivated and rejects it, so
   * the collected result stays empty.
   */
  public static void activateViews(final IPerspective perspective) {
    // deactivate all views of the current perspective before activating the children again
    perspective.collectViews(new IViewFilter() {
      @Override
      public boolean accepts(IView view) {
        perspective.setViewActivated(view, false);
        return false;
      }
    });

    // Reactivation is delayed through SwingThreadRunner so it runs after the deactivation above;
    // the composite, north and south areas each activate their children, and missing areas are
    // skipped.
    SwingThreadRunner.invokeDelayed(new Runnable() {

      private void activateChildren(ICompositeView view) {
        if (view == null) return;
        
        view.activateChildren();
      }

      @Override
      public void run() {
        activateChildren(perspective.getComposite());
        activateChildren(perspective.getNorth());
        activateChildren(perspective.getSouth());
      }
    });
  }
  
  /**
   * Only logs, at info level, when called off the event dispatch thread, with a stack dump at
   * debug level; the caller goes on either way.
   */
  public static void checkSwingThread(IView view) {
    if (!SwingUtilities.isEventDispatchThread()) {
      log.info("Wrong Thread (" + Thread.currentThread().getName() + ") for swing update!!! (Deadlock prone, use SwingThreadRunner.invokeLater instead!)");
      log.info("Current view ::: " + view);
      if (log.isDebugEnabled()) {
        Thread.dumpStack();
      }
    }
  }
  
  /**
   * Each link from view to perspective to view factory to translations may be missing; any missing
   * link falls back to the global translator.
   */
  public static Translations getTranslations(IView view) {
    if (view == null) {
      return Translations.getTranslator();
    }
    IPerspective perspective = view.getPerspective();
    if (perspective == null) {
      return Translations.getTranslator();
    }
    IViewFactory viewFactory = perspective.getViewFactory();
    if (viewFactory == null) {
      return Translations.getTranslator();
    }
    Translations translations = viewFactory.getTranslations();
    return translations == null ? Translations.getTranslator() : translations;
  }

  /**
   * The title names the view's display when a view is given. On cancel the method returns false,
   * or throws EditModeIsActiveException when exceptionWanted is set; OK returns true.
   */
  public static boolean getCloseEditModeConfirmation(IView view, boolean exceptionWanted) {
    String message;
    String title;
    if (view == null) {
      message = Translations.get("text.CloseEditMode.message");
      title = Translations.get("text.CloseEditMode.NoView.title");
    } else {
      message = Translations.get("text.CloseEditMode.message");
      title = Translations.get("text.CloseEditMode.title", view.getDisplay());
    }
    if (!OptionDialog.getOkCancel(title, message, false, null)) {
      if (!exceptionWanted) {
        return false;
      }
      throw new EditModeIsActiveException(view);
    }
    return true;
  }

  /**
   * Drops the entity and relation dialogs and clears the modified flags on every handle in the
   * browser's model.
   */
  public static void resetEntityModel(IBrowser view) {
    EntityModel model = view.getEntityModel();
    List<EntityHandle> entityHandles = model.getAllHandles();
    for (EntityHandle entityHandle : entityHandles) {
      entityHandle.setEntityDialog(null);
      entityHandle.setModifiedEntity(false);
      entityHandle.setRelationDialog(null);
      entityHandle.setModifiedRelation(false);
    }
  }
  /**
   * Asks for confirmation only when the edit table holds unsaved changes. Editing is stopped
   * before the handles are reset, so an open cell editor cannot write into a model that is being
   * cleared; edit mode is switched off last.
   */
  public static boolean closeEditMode(IBrowser view, boolean exceptionWanted) {
    if (view.isEditTableModeDirty()) {
      if (!getCloseEditModeConfirmation(view, exceptionWanted)) {
        return false;
      }
    }
    view.stopTableEditing();
    resetEntityModel(view);
    view.setEditTableMode(false,null,null);
    return true;
  }

  /**
   * Collects views with an accept-all filter and asks each to abort its running command.
   */
  public static void abortAllForms(IView view) {
    Views views = new Views();
    view.collectViews(views, new IViewFilter() {
      @Override
      public boolean accepts(IView view) {
        return true;
      }
    });
    
    Collection<IView> forms = views.getViews();
    for (IView form : forms) {
      form.abortCommandExternal();
    }
  }

  /**
   * Maps the current keyboard focus owner to a view through the current perspective.
   */
  public static IView getActiveViewByKeyboardFocus() {
    Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return Application.instance().getCurrentPerspective().get(focusOwner);
  }
  
  /**
   * Reads the raw "display" attribute from the view's configuration, falling back to the
   * description name, without translation.
   */
  public static String getUntranslatedDisplay(IView view) {
    return view.getCfgNode().getAttribute("display", view.getDescription().getName());
  }
  
  /**
   * A view counts as cloned when its configuration node has a "clone_data" child.
   */
  public static Collection<IView> getCurrentClonedViews(IPerspective perspective) {
    Collection<IView> clonedViews = perspective.collectViews(new IViewFilter() {
      @Override
      public boolean accepts(IView view) {
        return view.getCfgNode().hasChild("clone_data");
      }
    }).getViews();
    return clonedViews;
  }

  /**
   * Hides each cloned view's frame by key through the perspective's docking manager; each cloned
   * view is expected to own a dockable frame.
   */
  public static void hideClonedViews(IPerspective perspective) {
    for (IView view : getCurrentClonedViews(perspective)) {
      DockingManager dockingManager = perspective.getDockableViewManager().getDockingManager();
      dockingManager.hideFrame(view.getDockableFrame().getKey());
    }
  }

  public static String getUnderConstructionDisplay(String text) {
    return Translations.get("underconstruction.annotation.display", text);
  }

  public static String getUnderConstructionDescription(String text) {
    return Translations.get("underconstruction.annotation.description", text);
  }

  /**
   * Runs only when the handle's node is expanded in its browser. It loads the "onhandleopen"
   * browser configuration for the entity type under the handle's configuration name, takes the
   * commands for the current perspective, and executes each in order after handing it the handle
   * through getParameter.
   */
  public static void refreshOnHandleOpen(EntityHandle handle) {
    IBrowser browser = (IBrowser) handle.getEntityView();
    if (browser.isExpanded(handle)) {
      BrowserConfig handleConfig = browser.getBrowserConfigForHandle(handle);
      TypeConfigurationLoader loader = Application.instance().getTypeConfigurationLoader();
      BrowserConfig actualConfig = loader.getBrowserConfig(handle.getEntity().getType(), handleConfig.getName(),
          "onhandleopen");
      Command[] onHandleOpenCommands = actualConfig.getOnHandleOpen(browser.getPerspective().getPerspectiveName());
      for (Command c : onHandleOpenCommands) {
        c.getParameter(handle);
        c.execute();
      }
    } else {
      log.debug("node for " + handle + " is not expanded in " + browser);
    }
  }
  
  /**
   * With either temporary flag set, a new browser is cloned and made this command's target before
   * the target is resolved; otherwise this only returns context.getTargetBrowser(show).
   */
  public static IBrowser getTargetOrTemporaryBrowser(Command command, CommandContext context, boolean show) throws CommandException {
    if (isCreateTemporaryView(context)) {
      Command cloneView = CommandFactory.getInstance().get("CloneView");
      String displayTemplate = context.getParameter("temporaryBrowserDisplay", null);
      // The clone's display comes from the translated template, filled with the selected entity's
      // display or with the "temporaryBrowserNoSelection" parameter when nothing is selected.
      if (displayTemplate != null) {
        final String display;
        if (context.getEntity() != null) {
          display = context.getEntity().getDisplay();
        } else {
          display = context.getParameter("temporaryBrowserNoSelection", "");
        }
        cloneView.getParameter().setParameter("clonedDisplay",
            Translations.get(displayTemplate, display));
      }
      // supply the cloning command with the target handles of this command and
      // the parent views below which the browser has to be inserted
      cloneView.getConfiguration().fillParameter(command.getConfiguration());
      cloneView.getConfiguration().fillViews(command.getConfiguration());
      // The clone must be an IBrowser, since callers append entities to it; any other result
      // raises CommandException.
      IView clonedView = (IView) cloneView.execute().getValue();
      if (!(clonedView instanceof IBrowser)) {
        throw new CommandException("Created view is not an instance of IBrowser: " + clonedView);
      }
      IBrowser browser = (IBrowser) clonedView;
      CommandConfiguration commandConfiguration = context.getCommandConfiguration();
      // make the "virtual" cloned view the default browser for this command
      commandConfiguration.setAlternativeTargetDescription(clonedView.getDescription());
      // The new browser starts with no content and no history.
      browser.clear();
      browser.clearHistory();
    }
    
    return context.getTargetBrowser(show);
  }
  
  /**
   * Either parameter name turns on a temporary view; both default to false.
   */
  public static boolean isCreateTemporaryView(CommandContext context) {
    return context.getCommandParameter().getBooleanParameter("createTemporaryView", false)
      || context.getCommandParameter().getBooleanParameter("createTemporaryBrowser", false);
  }
  
  /**
   * Prefers "temporaryViewConfig" and reads "temporaryBrowserConfig" only when the first is
   * absent; returns null when neither is set.
   */
  public static CfgNode getTemporaryViewConfig(CommandContext context) {
    CfgNode config = (CfgNode) context.getCommandParameter().getParameter("temporaryViewConfig");
    if (config == null) {
      config = (CfgNode) context.getCommandParameter().getParameter("temporaryBrowserConfig");
    }
    return config;
  }

  /** 
   * Normally the layout filenames contain the layout name of perspective.
   * For composit views we append the composite layout name after the perspective name.
   * If the layout is without extension we only append the composit layout name at end. 
   */
  public static File getLayoutFilenameForComposite(File file, ICompositeView composite) {
    // Example: main.layout with composite layout name left gives main.left.layout, and main with
    // no extension gives main.left, both in the same directory.
    String name = file.getName();
    String baseName = StringUtils.getButLastComponent(name, ".");
    if (baseName.equals(name)) {
      return new File(file.getParentFile(), baseName + '.' + composite.getLayoutName());
    }
    return new File(file.getParentFile(), baseName + '.' + composite.getLayoutName() + '.' + StringUtils.getLastComponent(name, "."));
  }
  
  /**
   * A column counts as present if it equals a visible column or shares both its attribute and its
   * column type with one.
   */
  private static boolean isContained(ColumnConfig column, ColumnConfig[] visibleColumns) {
    for (ColumnConfig visibleColumn : visibleColumns) {
      if (column.equals(visibleColumn)) {
        return true;
      }
      if (column.getAttribute().equals(visibleColumn.getAttribute()) && column.getColumnType().equals(visibleColumn.getColumnType())) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns null if either config is null; otherwise returns the new config's visible columns that
   * have no match among the old ones.
   */
  public static ColumnConfig[] getAddedColumns(BrowserConfig oldConfig, BrowserConfig newConfig) {
    if (oldConfig == null || newConfig == null) {
      return null;
    }
    ColumnConfig[] oldVisibleColumns = oldConfig.getVisibleColums();    
    ColumnConfig[] newVisibleColumns = newConfig.getVisibleColums();
    return getAddedColumns(oldVisibleColumns, newVisibleColumns);
  }

  /**
   * An empty old set makes every new column count as added. Otherwise each new column missing from
   * the old set by isContained is kept in its original order; for example, old {a, b} and new {b,
   * c} give {c}.
   */
  private static ColumnConfig[] getAddedColumns(ColumnConfig[] oldVisibleColumns, ColumnConfig[] newVisibleColumns) {
    if (oldVisibleColumns == null) {
      return null;
    }
    if (newVisibleColumns == null) {
      return null;
    }
    if (oldVisibleColumns.length == 0) {
      List<ColumnConfig> columnConfigs = Arrays.asList(newVisibleColumns);
      return columnConfigs.toArray(new ColumnConfig[0]);
    }
    ArrayList<ColumnConfig> addedColumns = new ArrayList<>(oldVisibleColumns.length + newVisibleColumns.length);
    for (ColumnConfig newVisibleColumn : newVisibleColumns) {
      if (!isContained(newVisibleColumn, oldVisibleColumns)) {
        addedColumns.add(newVisibleColumn);
      }
    }
    return addedColumns.toArray(new ColumnConfig[0]);
  }

  public static boolean isSameVisibleColumnSet(BrowserConfig oldConfig, BrowserConfig newConfig) {
    if (oldConfig == null || newConfig == null) {
      return false;
    }
    ColumnConfig[] oldVisibleColumns = oldConfig.getVisibleColums();
    ColumnConfig[] newVisibleColumns = newConfig.getVisibleColums();
    return isSameColumnSet(oldVisibleColumns, newVisibleColumns);
  }
  
  /**
   * Equal length plus each old column matching some new one counts as the same set; since matching
   * is loose, two old columns matching one new column can still pass.
   */
  private static boolean isSameColumnSet(ColumnConfig[] oldVisibleColumns, ColumnConfig[] newVisibleColumns) {
    if (oldVisibleColumns == null) {
      return false;
    }
    if (newVisibleColumns == null) {
      return false;
    }
    if (oldVisibleColumns.length != newVisibleColumns.length) {
      return false;
    }
    // lengths are identical, so check if each of the old is in the new
    for (ColumnConfig oldVisibleColumn : oldVisibleColumns) {
      if (!isContained(oldVisibleColumn, newVisibleColumns)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * A frame is tab-docked when its tabbed parent shows tabs: more than one tab, or exactly one tab
   * on a pane that does not hide a lone tab. Example: a single tab with isHideOneTab true gives
   * false.
   */
  public static boolean isTabDocked(IView view) {
    DockableFrame frame = view.getDockableFrame();
    JideTabbedPane jideTabbedParent = getTabbedParent(frame);
    if (jideTabbedParent == null) {
      return false;
    }
    int tabCount = jideTabbedParent.getTabCount();
    
    return tabCount > 1 || (tabCount == 1 && !jideTabbedParent.isHideOneTab());
  }

  /**
   * Adjusts the border of the component inside the dockable frame according to its docking state.
   */
  public static void updateBorderAccordingToDockingState(IView view, boolean displaysTabs, JTabbedPane tabbedPane, JComponent componentToAdjust) {
    // Offsets come from the GuiGetter keys; the top offset applies only when the view has no title
    // bar, its parent is not tabbed and tabs are shown, and the right offset is always zero.
    boolean isTabDocked = ViewUtils.isTabDocked(view);
    int topOffset = (!view.isShowViewTitleBar()) && (!(view.getParent() instanceof ITabbedView)) && displaysTabs ? 
        GuiGetter.getInt(view, view.getLocal(), "tabbed-content-offset-north-notitle") : 0;
    int leftOffset = GuiGetter.getInt(view, view.getLocal(), isTabDocked ? "tabbed-content-offset-west-tabdocked" : "tabbed-content-offset-west-standalone");
    int bottomOffset = GuiGetter.getInt(view, view.getLocal(), isTabDocked ? "tabbed-content-offset-south-tabdocked" : "tabbed-content-offset-south-standalone");
    int rightOffset = 0;

    // Tells the fixed tabbed pane UI the docking state so its painting agrees with the border
    // chosen below.
    if (tabbedPane != null) {
      TabbedPaneUI ui = tabbedPane.getUI();
      if (ui instanceof ECSFixedTabbedPaneUI) {
        ECSFixedTabbedPaneUI tabbedUI = (ECSFixedTabbedPaneUI) ui;
        tabbedUI.setTabDocked(isTabDocked);
      }
    }
    if(tabbedPane != null && tabbedPane.getTabPlacement()==JTabbedPane.BOTTOM) {
      //top and bottom offsets are switched, because the tabs are placed at the bottom.
      if(view instanceof ITabbedView) {
        componentToAdjust.setBorder(BorderFactory.createEmptyBorder(bottomOffset, leftOffset, topOffset, rightOffset));        
      }
      else {
        componentToAdjust.setBorder(BorderFactory.createMatteBorder(bottomOffset, leftOffset, topOffset, rightOffset, GuiGetter.getColor(view, view.getLocal(),
            "view-decoration-background")));
      }
    }
    else {
      // Tabbed views get an empty border, and other views get a matte border in the decoration
      // background colour.
      if(view instanceof ITabbedView) {
        componentToAdjust.setBorder(BorderFactory.createEmptyBorder(topOffset, leftOffset, bottomOffset, rightOffset));        
      }
      else {
        componentToAdjust.setBorder(BorderFactory.createMatteBorder(topOffset, leftOffset, bottomOffset, rightOffset, GuiGetter.getColor(view, view.getLocal(),
            "view-decoration-background")));
      }
    }
  }

  /**
   * A tab holding a DockableFrame is resolved through DockableViewManager; otherwise the view is
   * found by climbing from the tab component's parent.
   */
  public static IView getViewAt(int tabIndex, JideTabbedPane parent) {
    Component componentAt = parent.getComponentAt(tabIndex);
    if (componentAt instanceof DockableFrame) {
      return DockableViewManager.get((DockableFrame) componentAt);
    }
    return getView(componentAt);
  }

  /**
   * Gathers the tabbed panes of the current perspective's dockable frames that hold more than one
   * tab; the set keeps a pane shared by several frames only once.
   */
  public static Set<JideTabbedPane> collectJideTabbedPanesFromDocking() {
    IPerspective perspective = Application.instance().getCurrentPerspective();
    Views viewsWithDockableFrame = perspective.collectViews(new IViewFilter() {
      @Override
      public boolean accepts(IView view) {
        return view.getDockableFrame() != null;
      }
    });
    Set<JideTabbedPane> tabbedPanes = new HashSet<JideTabbedPane>();
    for (IView view : viewsWithDockableFrame.getViews()) {
      JideTabbedPane parent = getTabbedParent(view.getDockableFrame());
      if (parent != null && parent.getTabCount() > 1) {
        tabbedPanes.add(parent);
      }
    }

    return tabbedPanes;
  }

}
