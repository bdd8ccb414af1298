/*
 * Le CRTC 6845 du CPC. (Squelette en cours d'écriture.)
 */
package fr.lansavel.emu;

final class Crtc {
    private final Cpc cpc;
    int vduFrameCompleted, interrupt_sl, split_sl, split_addr;
    Crtc(Cpc cpc) { this.cpc = cpc; }
    void updateSkew() { }
}
