;=============================================================================
; gdk_hscroll.asm - defilement horizontal de la scene (kit des modeles, GX Studio)
; La carte de la scene (tuiles de 8x8 pixels du mode 0, 25 rangees montrees)
; defile au pixel du mode 2 pres : adresse de depart du CRTC et defilement fin
; de l'ASIC (lib/common/scroll.asm, inclus avant). gdk_cam_y reste 0.
;=============================================================================

GDK_SCROLL equ 1                        ; gdk.asm : routines de dessin du defilement

; gdk_view : -> ; montre la camera gdk_cam_x (gdk_col0, R12/R13, &6804) ; A, DE, HL modifies
gdk_view:
        ld hl,(gdk_cam_x)
        call scr_hpos
        ld (gdk_col0),hl
        jp scr_show

; gdk_draw : -> ; montre la camera et dessine tout l'ecran (gdk_load)
gdk_draw:
        call gdk_view
        jp gdk_screen

; _gdk_scroll : A=dx (pixels du mode 2), L=dy (ignore) -> ; void gdk_scroll(dx, dy) : juste apres gx_wait_frame
_gdk_scroll:
        push ix
        call gdk_hmove
        pop ix
        ret
