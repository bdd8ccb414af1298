;=============================================================================
; gdk_noscroll.asm - ecran fixe (kit des modeles, GX Studio)
; La carte de la scene est dessinee une fois en 0,0 (map_draw de
; lib/common/map.asm : elle doit tenir dans l'ecran) ; la camera reste en 0,0.
;=============================================================================

GDK_SCROLL equ 0                        ; gdk.asm : pas de routines de defilement

; gdk_draw : -> ; dessine la carte de la scene en 0,0 (gdk_load) ; IX modifie
gdk_draw:
        ld ix,(gdk_scn)
        ld de,3
        add ix,de
        ld a,(ix+0)
        or a
        ret z                           ; scene sans carte
        ld bc,0
        jp map_draw

; _gdk_scroll : A=dx, L=dy -> ; void gdk_scroll(dx, dy) : rien, l'ecran est fixe
_gdk_scroll:
        ret
