;=============================================================================
; scroll8.asm - defilement materiel dans les 8 directions (GX Studio, CPC+ / GX4000)
; Les routines de scroll.asm, plus le depart de l'ecran pour une rangee : la
; vue descend ou monte d'une rangee (8 lignes) a la fois, elle va a gauche
; et a droite au pixel pres (defilement fin de l'ASIC).
;=============================================================================

        include "scroll.asm"

; scr_start : HL=premier caractere montre (colonne), DE=premiere rangee montree -> HL=depart de l'ecran pour scr_show (colonne + 40*rangee, modulo 1024) ; A, BC modifies
scr_start:
        ex de,hl
        add hl,hl
        add hl,hl
        add hl,hl
        ld b,h
        ld c,l
        add hl,hl
        add hl,hl
        add hl,bc                       ; 40 * rangee
        add hl,de
        ld a,h
        and 3
        ld h,a
        ret
