;=============================================================================
; gdk_scroll8.asm - defilement de la scene dans les 8 directions (kit des
; modeles, GX Studio)
; La carte de la scene (tuiles de 8x8 pixels du mode 0) defile au pixel du
; mode 2 pres en x, par rangees de 8 lignes en y (gdk_cam_y reste multiple
; de 8 ; les dy s'additionnent jusqu'a 8). lib/common/scroll8.asm est inclus
; avant.
;=============================================================================

GDK_SCROLL equ 1                        ; gdk.asm : routines de dessin du defilement

; gdk_view : -> ; montre la camera gdk_cam_x, gdk_cam_y (gdk_col0, gdk_row0, R12/R13, &6804) ; A, BC, DE, HL modifies
gdk_view:
        ld hl,(gdk_cam_x)
        call scr_hpos
        ld (gdk_col0),hl
        push af
        ld hl,(gdk_cam_y)
        srl h
        rr l
        srl h
        rr l
        srl h
        rr l
        ld (gdk_row0),hl
        ex de,hl
        ld hl,(gdk_col0)
        call scr_start
        pop af
        jp scr_show

; gdk_draw : -> ; montre la camera et dessine tout l'ecran (gdk_load)
gdk_draw:
        call gdk_view
        jp gdk_screen

; _gdk_scroll : A=dx (pixels du mode 2), L=dy (lignes) -> ; void gdk_scroll(dx, dy) : juste apres gx_wait_frame
_gdk_scroll:
        push ix
        push hl
        call gdk_hmove
        pop hl
        ld a,(gdk_acc_y)
        add a,l
        ld (gdk_acc_y),a
.boucle:
        ld a,(gdk_acc_y)
        bit 7,a
        jr nz,.haut
        cp 8
        jr c,.fin
        sub 8
        ld (gdk_acc_y),a
        ld de,8
        call gdk_vmove
        jr .boucle
.haut:
        cp #F9                          ; -7
        jr nc,.fin
        add a,8
        ld (gdk_acc_y),a
        ld de,-8
        call gdk_vmove
        jr .boucle
.fin:
        pop ix
        ret

; gdk_vmove : DE=dy (8 ou -8) -> ; deplace gdk_cam_y dans la carte, montre la vue et dessine la rangee qui entre ; IX modifie
gdk_vmove:
        ld hl,(gdk_cam_y)
        push hl
        add hl,de
        bit 7,h
        jr z,.positif
        ld hl,0
.positif:
        ex de,hl
        ld ix,(gdk_scn)
        ld l,(ix+4)
        ld h,0
        add hl,hl
        add hl,hl
        add hl,hl
        ld bc,-200
        add hl,bc                       ; HL = y le plus grand
        bit 7,h
        jr z,.max
        ld hl,0
.max:
        push hl
        or a
        sbc hl,de
        pop hl
        jr c,.borne
        ex de,hl
.borne:
        ld (gdk_cam_y),hl
        pop de
        or a
        sbc hl,de
        ret z
        push af
        call gdk_view
        pop af
        ld c,0                          ; vers le haut : rangee du haut
        jp c,gdk_row
        ld c,24                         ; vers le bas : rangee du bas
        jp gdk_row
