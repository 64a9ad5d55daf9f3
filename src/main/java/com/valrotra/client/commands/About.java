/*
 * Builds an information dialog and shows it centred on the main frame. The dialog holds server
 * status text formatted by an injected plugin, plus a fixed credit line chosen by the application
 * language. performAction gathers the data, title and themed background colour, then hands layout
 * to createDialog and its small factory helpers. The dialog is made visible later on the Swing
 * event thread, and the command reports itself finished at once without waiting for the dialog to
 * close.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IAboutPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

   public final class About extends DefaultExecutable {

      private static final String JIDE_TEXT_GERMAN =
         "Teile der Benutzungsoberfläche basieren auf JIDE Software Lösungen.";
      private static final String JIDE_TEXT_ENGLISH =
         "Parts of the user interface are based on JIDE Software Solutions.";

      /**
       * Injected plugin that turns the server status map into the dialog text; performAction calls
       * it without a null check.
       */
      @CommandPlugin
      public IAboutPlugin plugin;

      /**
       * Shows the about dialog with the text created by the plugin
       * from the server information.
       */
      @Override
      public void performAction(final Command command, final CommandContext context) throws CommandException {
         // If the status call fails, this map is empty, so the plugin must cope with no entries.
         final Map<String,String> serverInfo = getServerInfo();

         final String text = plugin.createAboutString(serverInfo);
         final String language = Application.instance().getLanguage();
         // Calling equals on the literal keeps a null language safe; only the exact value "de_DE"
         // selects the German text, and anything else gives the English one.
         final String jideText = "de_DE".equals(language)
            ? JIDE_TEXT_GERMAN
            : JIDE_TEXT_ENGLISH;
         // Prefers the dedicated "about.title" key and falls back to the application name when no
         // such translation exists.
         String title = Translations.getTranslator().hasTranslation("about.title") ?
            Translations.get("about.title") :
            Translations.get("application.name");
         final Color background = GuiGetter.getColor(Application.getContext(), Application.getLocal(), "about-background");

         final JDialog dialog = createDialog(title, text, jideText, background);
         // Only showing the dialog is deferred to the event thread; the command finishes right
         // after queuing it.
         SwingThreadRunner.invokeLater(() -> dialog.setVisible(true));
         
         context.commandFinished();
      }

      /**
       * Any Throwable from the status call is caught and replaced by an empty map, so the dialog
       * still opens when the server cannot be reached.
       */
      private Map<String, String> getServerInfo() {
         Map<String, String> serverStatus;
         try {
            serverStatus = ServerApi.getClient().getServerStatus();
         } catch (Throwable t) {
            serverStatus = new HashMap<>();
         }
         return serverStatus;
      }


      private JDialog createDialog(String title, String text, String jideText, Color background) {
         final Frame frame = Application.instance().getFrame();

         // This constructor creates a non-modal dialog; DISPOSE_ON_CLOSE releases it when closed
         // through the window controls.
         final JDialog dialog = new JDialog(frame, title);
         dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

         final JTextPane textComponent = createTextComponent(text);
         final JLabel jideLabel = createJideLabel(jideText);
         JButton closeButton = createCloseButton(dialog);

         // The background is set on every panel because each JPanel paints its own background; the
         // south row puts the credit label in the centre and the button on the right.
         JPanel buttonPanel = new JPanel();
         buttonPanel.setBackground(background);
         buttonPanel.add(closeButton);
         buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 5));

         JPanel southPanel = new JPanel(new BorderLayout());
         southPanel.setBackground(background);
         southPanel.add(jideLabel, BorderLayout.CENTER);
         southPanel.add(buttonPanel, BorderLayout.EAST);

         JPanel contentPanel = new JPanel(new BorderLayout());
         contentPanel.setBackground(background);
         contentPanel.add(textComponent, BorderLayout.CENTER);
         contentPanel.add(southPanel, BorderLayout.SOUTH);


         dialog.setContentPane(contentPanel);
         dialog.setResizable(false);

         // pack must run before setLocationRelativeTo so the dialog's size is known when it is
         // centred over the frame.
         dialog.pack();
         dialog.setLocationRelativeTo(frame);

         return dialog;
      }

      private JTextPane createTextComponent(String text) {
         JTextPane textPane = new JTextPane();
         // The HTML content type is used only when the text starts exactly with "<html>"
         // (case-sensitive, no leading whitespace); otherwise the text is shown as plain text.
         if (text.startsWith("<html>")) {
            textPane.setContentType("text/html");
         }
         textPane.setText(text);
         textPane.setEditable(false);
         // Non-opaque, so the panel's background colour shows through the text.
         textPane.setOpaque(false);
         return textPane;
      }

      private JLabel createJideLabel(String jideText) {
         JLabel jideLabel = new JLabel(jideText);
         jideLabel.setVerticalAlignment(SwingConstants.BOTTOM);

         return jideLabel;
      }
      private JButton createCloseButton(final JDialog dialog) {
         JButton closeButton = new JButton(Translations.get("OK"));
         // Hides and then disposes the dialog, matching what closing the window does.
         closeButton.addActionListener(e -> {
            dialog.setVisible(false);
            dialog.dispose();
         });
         closeButton.setFocusPainted(false);
         return closeButton;
      }
}
