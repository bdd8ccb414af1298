;=============================================================================
; anim.asm - animations de sprites (GX Studio)
; Les tables ANIM_nom (build/gen.asm, d'apres assets/animations/*.ani) :
;   db nombre d'images, delai (images de 1/50 s), mode (0 boucle, 1 une fois,
;      2 aller-retour), puis les images (F_nom)
; Etat d'une animation (5 octets, par exemple VAR mon_etat,5) : table (mot),
; image en cours, images restantes avant la suivante, sens (1 ou -1).
;=============================================================================

; anim_start : IX=etat (5 octets), HL=animation (ANIM_nom) -> A=premiere image
anim_start:
        ld (ix+0),l
        ld (ix+1),h
        ld (ix+2),0
        ld (ix+4),1
        inc hl
        ld a,(hl)
        ld (ix+3),a                     ; delai
        inc hl
        inc hl
        ld a,(hl)                       ; premiere image
        dec hl
        dec hl
        dec hl
        ret

; anim_step : IX=etat -> A=image a montrer ; une fois par image (A va dans B de spr_set ou D de sw_set)
anim_step:
        push hl
        push de
        ld l,(ix+0)
        ld h,(ix+1)
        dec (ix+3)
        jr nz,.image
        inc hl
        ld a,(hl)
        ld (ix+3),a                     ; delai rearme
        inc hl
        ld e,(hl)                       ; E = mode
        dec hl
        dec hl                          ; HL = table
        ld a,(ix+2)
        add a,(ix+4)                    ; image suivante dans le sens
        cp (hl)
        jr c,.pose
        ld a,e                          ; bout de la table
        or a
        jr z,.pose                      ; boucle : A = 0 apres la derniere
        dec a
        jr nz,.retour
        ld a,(ix+2)                     ; une fois : reste sur la derniere
        jr .pose
.retour:
        ld a,(ix+4)                     ; aller-retour : demi-tour
        neg
        ld (ix+4),a
        add a,(ix+2)
        cp (hl)
        jr c,.pose
        xor a
.pose:
        ld (ix+2),a
.image:
        ld a,(ix+2)
        add a,3
        ld e,a
        ld d,0
        add hl,de
        ld a,(hl)
        pop de
        pop hl
        ret
