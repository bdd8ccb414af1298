;=============================================================================
; text.asm - texte avec la police de GX Studio (GX Studio)
; La police est build/font.bin, incluse par le programme principal sous
; l'etiquette font : 59 caracteres de 8x8 (ASCII 32 a 90), 8 octets chacun,
; bit 7 = pixel de gauche. Un caractere occupe 4 octets d'ecran en mode 0,
; 2 en mode 1 et 1 en mode 2 ; le texte doit tenir sur la ligne.
;=============================================================================

        if SCREEN_MODE==0
TEXT_CW equ 4                           ; octets d'ecran par caractere
        endif
        if SCREEN_MODE==1
TEXT_CW equ 2
        endif
        if SCREEN_MODE==2
TEXT_CW equ 1
        endif

        VAR text_mask,1                 ; octet d'ecran tout a l'encre choisie

; text_at : HL=texte (0 final), D=colonne (caracteres), E=rangee (0-24), C=encre -> ; police font (build/font.bin)
text_at:
        push hl
        ; masque de l'encre : un bit de l'encre allume ses bits dans chaque pixel
        ld hl,.bits
        ld b,4
        xor a
.masque:
        rr c
        jr nc,.bit0
        or (hl)
.bit0:
        inc hl
        djnz .masque
        ld (text_mask),a
        ; adresse : #C000 + rangee*80 + colonne*TEXT_CW
        ld l,e
        ld h,0
        add hl,hl
        add hl,hl
        add hl,hl
        add hl,hl
        ld b,h
        ld c,l
        add hl,hl
        add hl,hl
        add hl,bc
        ld a,d
        if TEXT_CW>1
        add a,a
        endif
        if TEXT_CW>2
        add a,a
        endif
        ld c,a
        ld b,#C0
        add hl,bc
        ex de,hl                        ; DE = ecran
        pop hl
.car:
        ld a,(hl)
        or a
        ret z
        inc hl
        push hl
        push de
        sub 32
        cp 59
        jr c,.glyphe
        xor a                           ; hors de la police : espace
.glyphe:
        ld l,a
        ld h,0
        add hl,hl
        add hl,hl
        add hl,hl
        ld bc,font
        add hl,bc
        ld c,8
.ligne:
        push de
        ld a,(hl)
        inc hl
        push hl
        ld l,a                          ; L = 8 pixels
        ld a,(text_mask)
        ld h,a                          ; H = masque de l'encre
        if SCREEN_MODE==0
        ld b,4
.paire:
        xor a
        rl l
        jr nc,.droite
        or #AA
.droite:
        rl l
        jr nc,.pose
        or #55
.pose:
        and h
        ld (de),a
        inc de
        djnz .paire
        endif
        if SCREEN_MODE==1
        ld a,l
        and #F0
        ld b,a
        rrca
        rrca
        rrca
        rrca
        or b
        and h
        ld (de),a
        inc de
        ld a,l
        and #0F
        ld b,a
        rlca
        rlca
        rlca
        rlca
        or b
        and h
        ld (de),a
        endif
        if SCREEN_MODE==2
        ld a,l
        and h
        ld (de),a
        endif
        pop hl
        pop de
        ld a,d
        add a,8                         ; ligne de pixels suivante : +#800
        ld d,a
        dec c
        jr nz,.ligne
        pop de
        pop hl
        ld a,e
        add a,TEXT_CW
        ld e,a
        adc a,d
        sub e
        ld d,a
        jr .car

; bits de l'ecran allumes par chaque bit de l'encre (bits 0 a 3)
.bits:
        if SCREEN_MODE==0
        db #C0,#0C,#30,#03
        endif
        if SCREEN_MODE==1
        db #F0,#0F,0,0
        endif
        if SCREEN_MODE==2
        db #FF,0,0,0
        endif
