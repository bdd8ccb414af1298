;=============================================================================
; scroll.asm - defilement materiel de l'ecran (GX Studio, CPC+ / GX4000)
; L'ecran de &C000 (40 caracteres du CRTC sur 25 rangees de 8 lignes) est un
; tampon circulaire de 1024 caracteres de 2 octets : le caractere (col, rang)
; de l'ecran est le mot (scr_ma + 40*rang + col) modulo 1024, ses 8 lignes a
; &800 d'intervalle. Changer l'adresse de depart du CRTC (R12/R13) fait
; defiler l'ecran d'un caractere (16 pixels du mode 2) ; le defilement fin de
; l'ASIC (&6804, bits 0-3) decale l'image de 0 a 15 pixels du mode 2 vers la
; droite. Il reste a dessiner les caracteres qui entrent dans l'ecran.
;=============================================================================

        VAR scr_ma,2                    ; depart de l'ecran (caracteres, 0-1023)

; scr_show : HL=depart de l'ecran (caracteres, modulo 1024), A=defilement fin (&6804) -> ; ecrit R12/R13 du CRTC (pris a l'image suivante) et &6804 (tout de suite)
scr_show:
        push bc
        push af
        ld a,h
        and 3
        ld h,a
        ld (scr_ma),hl
        or #30                          ; ecran en &C000
        ld bc,#BC0C
        out (c),c
        inc b
        out (c),a                       ; R12
        dec b
        inc c
        out (c),c
        inc b
        out (c),l                       ; R13
        pop af
        if ASIC
        ld (#6804),a
        endif
        pop bc
        ret

; scr_hpos : HL=x (pixels du mode 2, 0 ou plus) -> HL=premier caractere montre ((x+15)/16), A=defilement fin ((-x) and 15) ; DE modifie
scr_hpos:
        ld a,l
        neg
        and 15
        ld de,15
        add hl,de
        srl h
        rr l
        srl h
        rr l
        srl h
        rr l
        srl h
        rr l
        ret

; scr_addr : B=colonne (0-39), C=rangee (0-24) de l'ecran -> HL=adresse de la 1re ligne du caractere ; A modifie
scr_addr:
        push de
        ld l,c
        ld h,0
        add hl,hl
        add hl,hl
        add hl,hl
        ld d,h
        ld e,l
        add hl,hl
        add hl,hl
        add hl,de                       ; 40 * rangee
        ld e,b
        ld d,0
        add hl,de
        ld de,(scr_ma)
        add hl,de
        ld a,h
        and 3
        ld h,a
        add hl,hl
        ld a,h
        or #C0
        ld h,a
        pop de
        ret

; scr_char : HL=source (8 lignes de 2 octets), A=octets d'une ligne de la source a la suivante, B=colonne, C=rangee -> ; copie un caractere a l'ecran ; A modifie
scr_char:
        push bc
        push de
        push hl
        push af
        call scr_addr
        ex de,hl                        ; DE = ecran
        pop af
        pop hl
        push hl
        sub 2
        ld c,a
        ld b,8
.ligne:
        ld a,(hl)
        ld (de),a
        inc hl
        inc e
        ld a,(hl)
        ld (de),a
        dec e
        ld a,c
        add a,l
        ld l,a
        adc a,h
        sub l
        ld h,a                          ; ligne suivante de la source
        ld a,d
        add a,8
        ld d,a                          ; ligne suivante de l'ecran (+&800)
        djnz .ligne
        pop hl
        pop de
        pop bc
        ret
