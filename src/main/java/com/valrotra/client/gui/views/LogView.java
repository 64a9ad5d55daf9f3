/*
 * Shows the running jobs of the application's status context as progress items above a list of its
 * status messages, in a vertical split pane. configure builds the nested StatusHistoryView and
 * then registers the view as status listener; dismiss unregisters it and tears the history view
 * down, and outline views skip both. Message and job callbacks are passed to the Swing event
 * thread with invokeLater and applied to the history view, which keeps a map from each shown job
 * to its progress item and a list model of messages. Each added message becomes the selection, a
 * user selection opens its details dialog, and a right-click menu offers details, copying and
 * clearing.
 */
package com.valrotra.client.gui.views;

import com.veltaren.client.gui.tools.AdapterExceptionDialog;
import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.kernel.IStatusListener;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.kernel.StatusContext;
import com.valrotra.client.kernel.StatusInformation;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.status.ProgressStatusBarItem;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.AllPermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The log view shows the running jobs with their progress and, below them, a list of all messages
 * from the status bar. Each message is shown with an icon that indicates its type; selecting a message
 * shows its additional information.
 */

class LogView extends AbstractSimpleView implements IStatusListener{

    /**
     * When a security manager is installed, this permission is checked before each clipboard
     * write; a failed check is only printed and the copy still goes ahead.
     */
    private static final AllPermission ALL_PERMISSION = new AllPermission();
    /**
     * Created in configure for non-outline views only, so it stays null for outline views;
     * dismiss, executeOnActivate and the list handlers check for that.
     */
    StatusHistoryView historyView;

    /**
     * Lets executeOnActivate set the proportional divider once; it stays true until a history view
     * exists, so outline views never consume it.
     */
    private boolean firstActivate = true;

    // Suppresses the detail dialog while a message is added and selected programmatically
    private volatile boolean addMessageActive = true;

    public LogView(String name) {
        this(null,name);
    }

    /**
     * The view description pairs the fixed id "logview" with the given name.
     */
    public LogView(IView parent, String name) {
        super(parent,new ViewDescription("logview",name));
    }

    @Override
    public void dismiss() {
        // Runs before the outline check, so outline views still get their dismiss actions, while
        // they have no listener or history view to release.
        executeOnDismiss();
        if (isOutline()) {
            return;
        }
        // Unsubscribing before the history view is dismissed stops new status callbacks from being
        // delivered to it during teardown.
        Application.instance().getStatusContext().removeStatusListener(this);
        if(historyView!=null){
            historyView.dismiss();
        }
        super.dismiss();
    }

    @Override
    public void configure(CfgNode node) throws CfgException {
        super.configure(node);
        if (isOutline()) {
            return;
        }
        // The history view's constructor already loads the existing messages and running jobs, and
        // subscribing afterwards delivers the later changes; callbacks dereference historyView, so
        // it must be set before the listener is added.
        historyView = new StatusHistoryView();
        getContent().add(historyView);
        Application.instance().getStatusContext().addStatusListener(this);
    }

    /**
     * Creates the context menu for the log view.
     * @param selected To add items to the context menu, that will be shown when a
     * status information is selected
     * @param statusInformation the selected status information
     * @return the context menu
     */
    private JPopupMenu createContextMenu(boolean selected, final StatusInformation statusInformation) {
        JPopupMenu popupMenu = ComponentFactory.MENU.createPopupMenu(this, getLocal(),"");
        JMenuItem detailItem =ComponentFactory.MENU.createContextMenuItem(this, getLocal(), Translations.get("menu.statusbar.details"));

        JMenuItem copyItem =ComponentFactory.MENU.createContextMenuItem(this, getLocal(), Translations.get("menu.statusbar.copyLineToSystemClipboard"));
        JMenuItem copyAllItem =ComponentFactory.MENU.createContextMenuItem(this, getLocal(), Translations.get("menu.statusbar.copyAllLinesToSystemClipboard"));
        JMenuItem clearItem =ComponentFactory.MENU.createContextMenuItem(this, getLocal(), Translations.get("menu.statusbar.clearHistory"));
        
        // Details and copy-line need a row under the click, so they are added only when selected
        // is true; copy-all and clear are always in the menu.
        if(selected){
            popupMenu.add(detailItem);
        }
        if(selected){
            popupMenu.add(copyItem);
        }
        popupMenu.add(copyAllItem);
        popupMenu.add(clearItem);

        copyItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                copyToSystemClipboard();
            }
        });

        copyAllItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                copyAllToSystemClipboard();
            }
        });
        
        clearItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Clears the shared status context, not the list; the list empties in
                // messageChanged if the context then reports the empty status information.
                Application.instance().getStatusContext().clearStatusContext();
            }
        });
        detailItem.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                // Reads the selection when the item is chosen; the right-click handler has already
                // selected the row under the cursor, so this is that row.
                AdapterExceptionDialog.getInstance().showText(
                    historyView.getCurrentLine().getIcon(),
                        historyView.getCurrentLine().getMessage() , historyView.getCurrentLine().getAdditionalInfo());
            }
        });

        popupMenu.setBorder(ComponentFactory.MENU.createBorder());
        return popupMenu;
    }

    
    /**
     * Copies the selected message and its additional information, with ownership given to a
     * SystemClipboardOwner that ignores the loss of ownership.
     */
    void copyToSystemClipboard() {
        if(!hasText()){
            return;
        }
        StatusInformation info = historyView.getCurrentLine();
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            try {
                sm.checkPermission(ALL_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Toolkit tk = Toolkit.getDefaultToolkit();
        // For a message "Saved" with additional info "3 files" the clipboard text is
        // "Saved\nDetails:\n3 files".
        StringSelection st = new StringSelection(info.getMessage()+"\nDetails:\n"+info.getAdditionalInfo());
        Clipboard cp = tk.getSystemClipboard();
        cp.setContents(st, new SystemClipboardOwner());
    }

    private boolean hasText() {
        String text = ""+historyView.getCurrentLine(); 
        return (text!=null && !text.trim().isEmpty());
    }

    /**
     * Copies the whole history of the status context, built by getAllHistory, rather than only the
     * selected row.
     */
    void copyAllToSystemClipboard() {
        if(!hasText()){
            return;
        }
        historyView.getCurrentLine();
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            try {
                sm.checkPermission(ALL_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Toolkit tk = Toolkit.getDefaultToolkit();

        StringSelection st = new StringSelection(getAllHistory()
        );
        Clipboard cp = tk.getSystemClipboard();
        cp.setContents(st, new SystemClipboardOwner());
    }

    /**
     * Status callbacks may arrive off the event thread, so the list model is changed only inside
     * invokeLater.
     */
    public void messageChanged(final StatusInformation current) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Identity comparison against the shared empty status information signals that the
                // history is cleared; any other value is appended and selected.
                if(current==StatusContext.getEmptyStatusInformation()){
                    historyView.clearHistory();
                }else{
                    historyView.addMessage(current);
                }
            }
        });
    }

    public void clearHistory() {
        historyView.clearHistory();
    }

    /**
     * Removal and addition both pass the full current job array, so the display is rebuilt from
     * that array rather than from the single job.
     */
    public void jobRemoved(Job removed, final Job[] jobList) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                historyView.updateCommandListDisplay(jobList);
            }
        });
    }

    public void jobAdded(Job job, final Job[] jobList) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                historyView.updateCommandListDisplay(jobList);
            }
        });
    }

    /**
     * Refreshes only this job's item; a job with no item yet is ignored by updateJobDisplay.
     */
    public void jobStateChanged(final Job job) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                historyView.updateJobDisplay(job);
            }
        });
    }

    /**
     * Unlike the other callbacks, this changes the list model directly on the calling thread.
     */
    public void messageRemoved(StatusInformation removed) {
        historyView.removeMessage(removed);
    }
    
    /**
     * Panel with the running jobs and the message list
     */
    public class StatusHistoryView extends JPanel {

        /**
         * Jobs that currently have a progress item in jobList; an item is added to the panel and
         * to this map together and removed from both together.
         */
        Map<Job, ProgressStatusBarItem> commandProgressMap = new HashMap<Job, ProgressStatusBarItem>();
        private JList logList;
        private JPanel jobList;
        /**
         * Backs logList; dismiss sets it to null, so the view must receive no further messages
         * after that.
         */
        private DefaultListModel model = new DefaultListModel();

        /**
         * Job panel on top and message list below.
         */
        JSplitPane splitter;

        /**
         * Reconciles in two passes: first drops items whose jobs have left the array or are
         * hidden, then creates or refreshes an item for each job in the array.
         */
        private void updateCommandListDisplay(Job[] list) {

            // Iterates a copy of the key set because entries are removed from the map inside the
            // loop.
            Iterator<Job> it = new ArrayList<Job>(commandProgressMap.keySet()).iterator();

            while (it.hasNext()) {
                Job c = it.next();
                if(!Arrays.asList(list).contains(c) || c.isHidden()){
                    jobList.remove(commandProgressMap.get(c));
                    commandProgressMap.remove(c);
                }
            }

            for (int i = 0; i < list.length; i++) {
                final Job job = list[i];
                // Jobs not visible for the current perspective are skipped, so they get no new
                // item and their text is not refreshed.
                if (!job.isVisibleForPerspective(getPerspective().getPerspectiveName())) {
                    continue;
                }

                ProgressStatusBarItem item;
                // A new item gets the job's icon as both progress and status icon, and a cancel
                // callback calling job.cancel only when the job is cancelable.
                if (commandProgressMap.containsKey(list[i]) == false) {
                    item = new ProgressStatusBarItem();
                    item.setCancelText(Translations.get("Cancel"));
                    boolean darkTheme = ComponentFactory.isDarkTheme(this);

                    item.setProgressIcon(ResourceLoader.getInstance().loadImageIcon(job.getIcon(), item.getFont(), darkTheme));
                    item.setStatusIcon(ResourceLoader.getInstance().loadImageIcon(job.getIcon(), item.getFont(), darkTheme));
                    jobList.add(item);
                    if (job.isCancelable()) {
                        item.setCancelCallback(new ProgressStatusBarItem.CancelCallback() {

                            public void cancelPerformed() {
                                job.cancel();
                            }
                        });
                    }
                    commandProgressMap.put(list[i], item);
                } else {
                    item = commandProgressMap.get(list[i]);
                }
                // Uses the progress message when it is non-empty and otherwise the tooltip, both
                // with HTML stripped, while the raw tooltip is still set as the item's tooltip.
                String message = "";
                if(job.getProgressMessage() != null && !job.getProgressMessage().isEmpty()){
                    message = StringUtils.removeHTML(job.getProgressMessage());
                }else{
                    message = StringUtils.removeHTML(job.getTooltip());
                }
                item.setDefaultStatus(message);
                item.setStatus(message);
                item.setProgressStatus(message);
                ComponentFactory.setToolTip(job.getTooltip(), item);
                // Index 0 of the job array, not the first shown item, gets 3; if the first job is
                // skipped, every shown item gets 2.
                item.setBorder(new PartialLineBorder(Color.lightGray.darker(), 1, (i == 0 ? 3 : 2)));

                // A negative percent means no known percentage: the bar becomes indeterminate
                // while the job is busy. For example -1 with busy true gives an indeterminate bar,
                // while 40 gives a determinate bar at 40.
                if (job.getProgressPercent() >= 0) {
                    item.setIndeterminate(false);
                    item.setProgress(job.getProgressPercent());
                } else {
                    item.setIndeterminate(job.isBusy());
                }
            }
            // Items may have been added or removed, so the box layout of the job panel and the
            // whole view are laid out and painted again.
            jobList.invalidate();
            jobList.revalidate();
            jobList.repaint();
            revalidate();
            repaint();


        }

        /**
         * Only refreshes an existing item and never creates or removes one; new items appear
         * through updateCommandListDisplay when jobAdded delivers the job array.
         */
        private void updateJobDisplay(Job job) {
            if (!commandProgressMap.keySet().contains(job)) {
                return;
            } else if (!job.isVisibleForPerspective(getPerspective().getPerspectiveName())) {
                return;
            }
            if (commandProgressMap.containsKey(job) == false) {
                return;
            } else {
                ProgressStatusBarItem item = commandProgressMap.get(job);
                String message = "";
                if(job.getProgressMessage() != null && !job.getProgressMessage().isEmpty()){
                    message = StringUtils.removeHTML(job.getProgressMessage());
                }else{
                    message = StringUtils.removeHTML(job.getTooltip());
                }
                item.setDefaultStatus(message);
                item.setStatus(message);
                item.setProgressStatus(message);

                ComponentFactory.setToolTip(job.getTooltip(), item);
                if (job.getProgressPercent() >= 0) {
                    item.setIndeterminate(false);
                    item.setProgress(job.getProgressPercent());
                } else {
                    item.setIndeterminate(job.isBusy());
                }
                item.invalidate();
                item.revalidate();
                item.repaint();
            }


        }

        /**
         * Removes the first element equal to the given one; nothing changes if the message is not
         * in the list.
         */
        public void removeMessage(StatusInformation removed) {
            model.removeElement(removed);
        }

        /**
         * Clears every cancel callback so the progress items no longer call back into their jobs,
         * then empties the map and panels.
         */
        public void dismiss() {
            for (ProgressStatusBarItem progressStatusBarItem : new ArrayList<ProgressStatusBarItem>(commandProgressMap.values())) {
                if (progressStatusBarItem == null) {
                    continue;
                }
                progressStatusBarItem.setCancelCallback(null);
            }
            commandProgressMap.clear();
            logList.removeAll();
            jobList.removeAll();
            model = null;


        }

        /**
         * A proportional divider location takes effect only once the split pane has a size, so
         * this runs on activation, while the constructor uses a fixed 100 pixels.
         */
        public void initSlider() {
            splitter.setDividerLocation(0.5);
        }

        /**
         * Class for drawing the view of every entry in the log list
         */
        private class HistoryCellRenderer extends DefaultListCellRenderer {

            /**
             * Every list element is cast to StatusInformation, so the model must hold only those.
             * The text is the value's string form, with " (...)" appended when it has a detail
             * message, e.g. "Saved" becomes "Saved (...)".
             */
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                StatusInformation info = (StatusInformation) value;

                // The icon is loaded on each render for the current theme, so it follows a theme
                // change.
                label.setIcon(ResourceLoader.getInstance().loadImageIcon(info.getIcon(), label.getFont(), ComponentFactory.isDarkTheme(StatusHistoryView.this)));
                if (info.hasDetailMessage()) {
                	label.setText(value + " (...)");
                }
                ComponentFactory.setToolTip(info.getMessage(), label);

                return label;
            }
        }

        public StatusHistoryView() {
            super(new BorderLayout());
            ComponentFactory.PANEL.configure(this, LogView.this, getLocal());
            logList = ComponentFactory.LIST.create(LogView.this, getLocal());
            // Fixed cell sizes spare the list from measuring each row; the height is the larger of
            // 16 and a sample label's preferred height.
            logList.setFixedCellHeight(Math.max(16,(int) (new JLabel("test").getPreferredSize().getHeight())));
            logList.setFixedCellWidth(300);

            // wrap the panel with jobs in a panel with border layout to limit the
            // jobs panel's height with its preferred size
            JPanel borderPanel = ComponentFactory.PANEL.create(LogView.this, getLocal());
            borderPanel.setLayout(new BorderLayout());
            
            jobList = ComponentFactory.PANEL.create(LogView.this, getLocal());
            jobList.setLayout(new BoxLayout(jobList, BoxLayout.Y_AXIS));
            borderPanel.add(jobList, BorderLayout.NORTH);

            JScrollPane jobScroller = ComponentFactory.PANEL.createScrollPane(LogView.this, getLocal(),borderPanel);

            jobScroller.setBorder(BorderFactory.createEmptyBorder());
            jobScroller.setPreferredSize(new Dimension(300, 200));
            jobScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            JScrollPane logScroller = ComponentFactory.PANEL.createScrollPane(LogView.this, getLocal(), logList);
            logScroller.setBorder(BorderFactory.createEmptyBorder());
            logScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

            splitter = ComponentFactory.PANEL.createSplitPane(LogView.this, getLocal(),JSplitPane.VERTICAL_SPLIT, jobScroller, logScroller);
            splitter.setContinuousLayout(true);
            splitter.setOneTouchExpandable(false);
            splitter.setDividerSize(5);
            // Fixed start position in pixels, later replaced by half the height in initSlider.
            splitter.setDividerLocation(100);
            splitter.setBorder(BorderFactory.createEmptyBorder());
            add(splitter, BorderLayout.CENTER);


            // Renderer and model are set before the existing messages are loaded below.
            logList.setCellRenderer(new HistoryCellRenderer());
            logList.setModel(model);

            logList.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent me) {
                    
                    // Nothing happens unless a row is already selected, so a right-click on a list
                    // with no selection opens no menu.
                    if (historyView == null || historyView.getCurrentLine() == null) {
                        return;
                    }

                    // If the right mouse button was pressed, we need to select the item under
                    // the cursor before showing the context menu
                    if (SwingUtilities.isRightMouseButton(me)) {
                        // A non-negative index selects that row if needed and shows the full menu;
                        // -1 shows the menu without details and copy-line.
                        int index = logList.locationToIndex(me.getPoint());
                        if (index >= 0) {
                            if (logList.isSelectedIndex(index) == false) {
                                logList.setSelectedIndex(index);
                            }
                            JPopupMenu popupMenu = createContextMenu(true, (StatusInformation) logList.getSelectedValue());
                            popupMenu.show(logList, me.getX(), me.getY());
                        } else {
                            JPopupMenu popupMenu = createContextMenu(false, (StatusInformation) logList.getSelectedValue());
                            popupMenu.show(logList, me.getX(), me.getY());
                        }
                    }
                }
            });
            logList.addListSelectionListener(new ListSelectionListener(){

                // Opens the details dialog only for a finished selection change while the view is
                // visible and not during addMessage, whose programmatic selection would otherwise
                // open it for every new message.
                public void valueChanged(ListSelectionEvent e) {
                    if(e.getValueIsAdjusting()){
                        return;
                    }else if(isVisibleForUser()==false){
                        return;
                    }else if(addMessageActive==true){
                        return;
                    }else if(historyView==null){
                        return;
                    }else if (historyView.getCurrentLine() == null) {
                        return;
                    }
                        
                    AdapterExceptionDialog.getInstance().showText(
                    historyView.getCurrentLine().getIcon(), 
                    historyView.getCurrentLine().getMessage() , historyView.getCurrentLine().getAdditionalInfo());
                    
                }
            });

            // Existing messages go through addMessage, so the last one ends up selected; then the
            // running jobs are shown.
            Iterator<StatusInformation> it = Application.instance().getStatusContext().getStatusInformations();
            while (it.hasNext()) {
                StatusInformation statusInformation = it.next();
                addMessage(statusInformation);

            }

            updateCommandListDisplay(Application.instance().getStatusContext().getJobsRunning());
        }

        public void clearHistory() {
            model.clear();
            logList.revalidate();
        }

        /**
         * The selection listener runs synchronously inside setSelectedValue, so setting the flag
         * around add and select makes it return instead of opening the dialog. The flag starts
         * true, so no dialog opens until the first call here has cleared it.
         */
        public void addMessage(StatusInformation info) {
            addMessageActive = true;
            model.addElement(info);
            // Passing true scrolls the list so the newest message is visible.
            logList.setSelectedValue(info, true);
            addMessageActive =false;
        }

        /**
         * Null when no row is selected.
         */
        public StatusInformation getCurrentLine() {
            return (StatusInformation) logList.getSelectedValue();
        }
    }

    private static class SystemClipboardOwner implements ClipboardOwner {

        public void lostOwnership(Clipboard clip, Transferable tr) {
            // Intentionally left empty
        }
    }

    /**
     * Reads the status context, not the list model. For messages "A" with info "x" and "B" with
     * info "y" the result is "A\nDetails:\nx\nB\nDetails:\ny\n".
     */
    private String getAllHistory() {
        StringBuffer buf = new StringBuffer();
        Iterator<StatusInformation> history = Application.instance().getStatusContext().getStatusInformations();
        while(history.hasNext()){
            StatusInformation info = history.next();
            buf.append(info.getMessage()+"\nDetails:\n"+info.getAdditionalInfo()+"\n");
        }
        return buf.toString();
    }

    @Override
    public void executeOnActivate() {
        super.executeOnActivate();
        // Outline views have no history view, so the flag is only consumed by a view that has a
        // split pane.
        if (firstActivate && historyView != null) {
            historyView.initSlider();
            firstActivate = false;
        }
    }
    
}
