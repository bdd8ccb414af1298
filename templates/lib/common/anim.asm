;=============================================================================
; anim.asm - animations de assets/animations (GX Studio)
; build/gen.asm donne ANIM_nom : db nombre, delai, mode, images...
; (mode 0 boucle, 1 une fois, 2 aller-retour ; images = numeros F_nom).
; L'etat d'une animation tient en 5 octets (par exemple VAR mon_etat,5) :
; table (mot), image en cours, appels restants avant l'etape suivante, sens.
; L'image rendue par anim_step va en B de spr_set (sprite materiel) ou en D
; de sw_set (sprite logiciel).
;=============================================================================

; anim_start : IX=etat (5 octets), HL=animation (ANIM_nom) -> ; l'animation repart de sa premiere image (A modifie)
anim_start:
        ld (ix+0),l
        ld (ix+1),h
        ld (ix+2),0                     ; premiere image
        inc hl
        ld a,(hl)
        dec hl
        ld (ix+3),a                     ; delai
        ld (ix+4),1                     ; sens : en avant
        ret

; anim_step : IX=etat -> A=image (F_nom) ; a appeler une fois par image (1/50 s) : chaque image de l'animation dure delai appels
anim_step:
        push bc
        push de
        push hl
        ld l,(ix+0)
        ld h,(ix+1)
        ld b,(hl)                       ; B = nombre d'images
        inc hl
        ld d,(hl)                       ; D = delai
        inc hl
        ld e,(hl)                       ; E = mode
        inc hl
        ld a,(ix+2)
        add a,l
        ld l,a
        adc a,h
        sub l
        ld h,a
        ld c,(hl)                       ; C = image en cours
        dec (ix+3)
        jr nz,.fin
        ld (ix+3),d                     ; etape suivante
        ld a,(ix+2)
        dec e
        jr z,.une_fois
        dec e
        jr z,.aller_retour
        inc a                           ; boucle
        cp b
        jr c,.pose
        xor a
        jr .pose
.une_fois:
        inc a
        cp b
        jr c,.pose
        jr .fin                         ; reste sur la derniere image
.aller_retour:
        dec b                           ; B = derniere image
        jr z,.fin
        add a,(ix+4)
        jr z,.demi_tour
        cp b
        jr nz,.pose
.demi_tour:
        ld d,a
        xor a
        sub (ix+4)
        ld (ix+4),a                     ; sens inverse
        ld a,d
.pose:
        ld (ix+2),a
.fin:
        ld a,c
        pop hl
        pop de
        pop bc
        ret
