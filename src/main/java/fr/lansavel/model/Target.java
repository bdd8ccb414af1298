/*
 * Lists the target machines, each with a display label, a Plus-range flag that selects the output
 * extension, a keyboard flag and the RAM sizes offered.
 */
package fr.lansavel.model;

/**
 * Cible : machine visée. Elle fixe les choix de RAM et l'extension du
 * fichier produit (.dsk pour le CPC classique, .cpr pour les cartouches
 * Plus/GX4000).
 */
public enum Target {

    CPC("CPC 464/664/6128", false, true),
    CPC_PLUS("CPC 464+/6128+", true, true),
    GX4000("GX4000", true, false);

    public final String label;
    /** Machine de la gamme Plus. */
    public final boolean plus;
    /** Clavier : absent sur la GX4000. */
    public final boolean keyboard;

    Target(String label, boolean plus, boolean keyboard) {
        this.label = label;
        this.plus = plus;
        this.keyboard = keyboard;
    }

    /** Tailles de RAM proposées selon la machine. */
    public int[] ramChoices() {
        // Sizes are in KB: five choices for the classic CPC, two for the Plus, only 64 for the
        // GX4000.
        return switch (this) {
            case CPC -> new int[] { 64, 128, 256, 512, 576 };
            case CPC_PLUS -> new int[] { 64, 128 };
            case GX4000 -> new int[] { 64 };
        };
    }

    public String outputExt() {
        // Plus-range machines, the GX4000 included, produce .cpr; the classic CPC produces .dsk.
        return plus ? "cpr" : "dsk";
    }

    @Override
    public String toString() {
        // A Target prints as its label, e.g. "CPC 464+/6128+".
        return label;
    }
}
