;=============================================================================
; palette.asm - couleurs du CPC (GX Studio)
; pal_screen (build/gen.asm, d'apres assets/palettes/ecran.pal) donne les 16
; encres en numeros de couleur du firmware (0-26) ; le gate array attend ses
; numeros materiels, d'ou la table hw_colours.
;=============================================================================

; pal_set : -> rien ; encres 0-15 depuis pal_screen (couleurs firmware), bordure = encre 0
pal_set:
        ld hl,pal_screen
        ld e,0
.encre:
        ld a,(hl)
        call fw_colour
        ld b,#7F
        out (c),e                       ; choix de l'encre
        out (c),a                       ; sa couleur
        inc hl
        inc e
        ld a,e
        cp 16
        jr nz,.encre
        ld a,(pal_screen)
        call fw_colour
        ld c,#10
        out (c),c                       ; bordure
        out (c),a
        ret

; fw_colour : A=couleur firmware (0-26) -> A=commande du gate array (#40 + couleur materielle)
fw_colour:
        push hl
        push bc
        ld hl,hw_colours
        ld c,a
        ld b,0
        add hl,bc
        ld a,(hl)
        pop bc
        pop hl
        ret

hw_colours:
        db #54,#44,#55,#5C,#58,#5D,#4C,#45,#4D,#56,#46,#57,#5E,#40
        db #5F,#4E,#47,#4F,#52,#42,#53,#5A,#59,#5B,#4A,#43,#4B
