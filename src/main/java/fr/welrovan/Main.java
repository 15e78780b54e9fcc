package fr.welrovan;

import fr.welrovan.config.LauncherConfig;
import fr.welrovan.link.SingleInstance;
import fr.welrovan.link.SiteLink;
import fr.welrovan.link.UrlProtocol;
import fr.welrovan.ui.LauncherFrame;
import fr.welrovan.ui.Theme;
import fr.welrovan.update.SelfUpdater;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Point d'entree du launcher. Aucune logique metier : on delegue. */
public final class Main {

   public static void main(final String[] args) {
      // Active l'anticrenelage du texte.
      System.setProperty("awt.useSystemAAFontSettings", "on");

      if (SelfUpdater.startup(args)) {
         return;                       // le demarrage est pris en charge par SelfUpdater
      }

      LauncherConfig config = LauncherConfig.load();
      String siteLink = SiteLink.find(args);

      // Une instance tourne deja => on lui transmet le lien et on s'efface.
      if (siteLink != null && SingleInstance.forward(config.gameDir, siteLink)) {
         System.exit(0);
         return;
      }

      try {
         // If this fails, the default look and feel stays.
         UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
      } catch (Exception ignored) {
      }
      // Set before any window is created so tooltips pick these values up.
      UIManager.put("ToolTip.background", new Color(0x141414));
      UIManager.put("ToolTip.foreground", Theme.TEXT);
      UIManager.put("ToolTip.font", Theme.font(Theme.MEDIUM, 12f));
      UIManager.put("ToolTip.border", BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(0x333333)),
            BorderFactory.createEmptyBorder(6, 10, 6, 10)));

      SwingUtilities.invokeLater(() -> {
         LauncherFrame frame = new LauncherFrame(config);
         frame.setVisible(true);

         // Liens transmis par les instances lancees ensuite.
         SingleInstance.listen(config.gameDir, link -> SwingUtilities.invokeLater(() -> frame.openLink(link)));
         if (siteLink != null) {
            frame.openLink(siteLink);   // lien passe au lancement
         }
      });

      Thread urlRegistration = new Thread(() -> UrlProtocol.register(config.gameDir), "url-protocol");
      // As a daemon thread, registration never keeps the JVM alive after the windows close.
      urlRegistration.setDaemon(true);
      urlRegistration.start();
   }
}
