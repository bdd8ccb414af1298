/*
 * Stand-in (REMPLACEMENT) de Caprice32, l'émulateur extérieur, introuvable ici : il lit la ligne
 * de commande que construit Emulator.command et lance à la place l'émulateur intégré de GX Studio
 * (EmuWindow.runStandalone), avec son serveur de débogage. Le port réellement servi est annoncé
 * par une ligne « GXDEBUG <port> », comme le ferait le Caprice32 corrigé pour GX Studio.
 *
 * Lu : -O system.model=0..3 (464, 664, 6128, 6128 Plus), -O system.ram_size=Ko, -a texte tapé au
 * démarrage, le fichier .dsk ou .cpr en dernier. Ignoré : les autres -O, -s fichier.sym et toute
 * autre option.
 */
import fr.lansavel.emu.Cpc;
import fr.lansavel.emu.EmuWindow;

import java.io.PrintStream;
import java.nio.file.Path;

public class Cap32 {

    /** Ligne par laquelle runStandalone donne le port de son serveur de débogage. */
    private static final String SERVEUR = "== serveur de débogage : 127.0.0.1:";

    public static void main(String[] args) throws Exception {
        Cpc.Model model = Cpc.Model.CPC6128;
        int ram = 128;
        String typed = null;
        Path file = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-O") && i + 1 < args.length) {
                String o = args[++i];
                if (o.startsWith("system.model=")) model = Cpc.Model.values()[Integer.parseInt(o.substring(13))];
                else if (o.startsWith("system.ram_size=")) ram = Integer.parseInt(o.substring(16));
            } else if (a.equals("-a") && i + 1 < args.length) {
                typed = args[++i] + "\n";
            } else if (a.equals("-s") && i + 1 < args.length) {
                i++;
            } else if (!a.startsWith("-")) {
                file = Path.of(a);
            }
        }
        // La sortie standard recopie tout, et double l'annonce du port d'une ligne GXDEBUG.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String x) {
                super.println(x);
                if (x != null && x.startsWith(SERVEUR)) super.println("GXDEBUG " + x.substring(SERVEUR.length()));
            }
        });
        String title = "Caprice32 (stand-in GX Studio)" + (file != null ? " - " + file.getFileName() : "");
        System.exit(EmuWindow.runStandalone(model, ram, file, typed, title));
    }
}
