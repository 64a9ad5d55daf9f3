/*
 * Builds a panel with the application icon label in the centre and, when the server properties
 * name a scenario icon, a second label to its east. Both lookups try a key suffixed with the
 * perspective name before the plain key. The configured border is applied only when at least one
 * icon exists.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

/**
 * Shows an application icon and an optional scenario icon.
 * 
 * Default configuration:
 * <ul>
 * <li>border="5, 5, 5, 5"</li>
 * <li>applicationIcon="null" // means: falls back to bundle</li>
 * </ul>
 * 
 * Customization configuration (if the same feature is used in multiple perspectives):
 * <ul>
 * <li>if recognitionfeature.applicationicon.xy, where "xy" is one perspective's name, is provided in language properties,
 * then that is used in this case</li>
 * <li>if server property recognitionfeature.scenarioicon.xy, where "xy" is one perspective's name, is provided, then that is used in this case</li>
 * </ul>
 */
public class RecognitionFeature extends AbstractWidget
{
    private static final Logger log = Logger.getLogger(RecognitionFeature.class);

    /**
     * Base translation key; a dot and the perspective name are appended for the per-perspective
     * variant.
     */
    private static final String BUNDLE_APPLICATIONICON = "recognitionfeature.applicationicon";
    private static final String DEFAULT_APPLICATIONICON = null;

    protected JPanel panel;

    /*
     * configuration
     */

    @CommandPlugin(required = false)
    protected String border = "5, 5, 5, 5";

    @CommandPlugin(required = false)
    protected String applicationIcon = DEFAULT_APPLICATIONICON;

    /*
     * IWidget
     */

    @Override
    public JComponent getComponent()
    {
        return panel;
    }

    @Override
    public void configure(IView view, CfgNode node) throws CfgException
    {
        super.configure(view, node);
        ILocal local = getMergedLocal(node);
        String perspectiveName = view.getPerspective().getPerspectiveName();

        panel = ComponentFactory.PANEL.create(view, local, new BorderLayout());
        ImageIcon applicationIcon = getApplicationIcon(perspectiveName);
        JLabel applicationLabel = ComponentFactory.LABEL.create(view, local, applicationIcon);
        applicationLabel.setBorder(BorderFactory.createEmptyBorder());
        panel.add(applicationLabel, BorderLayout.CENTER);
        ImageIcon scenarioIcon = getScenarioIcon(perspectiveName, applicationLabel.getFont());
        if (scenarioIcon != null)
        {
            JLabel scenarioLabel = ComponentFactory.LABEL.create(view, local, scenarioIcon);
            // The 5-pixel left gap separates the two icons and is dropped when there is no
            // application icon.
            scenarioLabel.setBorder(BorderFactory.createEmptyBorder(0, applicationIcon == null ? 0 : 5, 0, 0));
            panel.add(scenarioLabel, BorderLayout.EAST);
        }
        // With neither icon present the panel gets an empty border, so the configured padding adds
        // no space around an empty panel.
        if (applicationIcon == null && scenarioIcon == null)
        {
            panel.setBorder(BorderFactory.createEmptyBorder());
        } else
        {
            panel.setBorder(createBorder());
        }
    }

    protected ImageIcon getApplicationIcon(String perspectiveName)
    {
        // For perspective "admin", "recognitionfeature.applicationicon.admin" is used if a
        // translation exists for it; otherwise the plain key is used. The configured
        // applicationIcon, this key and the null default then go to GuiTools.getIcon.
        String bundleKey = Translations.getTranslator().hasTranslation(BUNDLE_APPLICATIONICON + "." + perspectiveName) //
                ? BUNDLE_APPLICATIONICON + "." + perspectiveName //
                : BUNDLE_APPLICATIONICON;

        return GuiTools.getIcon(applicationIcon, bundleKey, DEFAULT_APPLICATIONICON, null);
    }

    protected ImageIcon getScenarioIcon(String perspectiveName, Font f)
    {
        ImageIcon scenarioIcon = null;
        ServerApi.getClient();
        // The per-perspective server property wins; the general property is read only when that
        // one is absent.
        String scenarioIconPath = (String) ServerApi.getServerProperties().getOrDefault("recognitionfeature.scenarioicon." + perspectiveName, null);
        if (scenarioIconPath == null)
        {
            scenarioIconPath = (String) ServerApi.getServerProperties().getOrDefault("recognitionfeature.scenarioicon", null);
        }
        // A blank or whitespace-only path counts as missing, so no scenario icon is returned and
        // configure adds no second label.
        if (scenarioIconPath != null && !scenarioIconPath.trim().isEmpty())
        {
            scenarioIcon = ResourceLoader.getInstance().loadImageIcon(scenarioIconPath, f);
        }
        return scenarioIcon;
    }

    /*
     * utility methods
     */

    /**
     * @return a Border corresponding to the configured border, or an EmptyBorder with default values in case of exceptions
     */
    protected Border createBorder()
    {
        // border is split by StringUtils.parseString with the separator ", ", so "5, 10, 5, 10"
        // yields four ints for top, left, bottom and right.
        String[] textValues = StringUtils.parseString(border, ", ");
        int[] values = new int[textValues.length];
        try
        {
            for (int i = 0; i < textValues.length; i++)
            {
                String textValue = textValues[i];
                // Any piece that is not an integer, such as "5px", aborts parsing and returns the
                // default of 5 on each side.
                values[i] = Integer.parseInt(textValue);
            }
        } catch (NumberFormatException e)
        {
            log.error("Unable to parse " + border + ", reverting to default");
            return BorderFactory.createEmptyBorder(5, 5, 5, 5);
        }

        // Zero values give an empty border. One value sets all four sides, so "3" gives 3, 3, 3,
        // 3. Four values are taken in order. Any other count, such as two, logs an error and falls
        // back to 5 on each side.
        switch (values.length)
        {
            case 0:
                return BorderFactory.createEmptyBorder();
            case 1:
                return BorderFactory.createEmptyBorder(values[0], values[0], values[0], values[0]);
            case 4:
                return BorderFactory.createEmptyBorder(values[0], values[1], values[2], values[3]);
            default:
                log.error("Wrong number of values in " + border + ", reverting to default");
                return BorderFactory.createEmptyBorder(5, 5, 5, 5);
        }
    }
}
