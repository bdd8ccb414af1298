;=============================================================================
; image.asm - images de assets/images (GX Studio)
; build/gen.asm donne IMG_nom (octets de l'image, ligne apres ligne, codes
; dans le mode de l'ecran), IMG_nom_W (largeur en octets) et IMG_nom_H
; (hauteur en lignes). Une image nom@N.png (CPC 128 Ko, N >= 4) est dans la
; banque N, chargee au demarrage : bank_set avec IMG_nom_BANK d'abord.
;=============================================================================

; img_draw : HL=image (IMG_nom), D=largeur en octets (IMG_nom_W, 1 au moins), E=hauteur en lignes (IMG_nom_H), B=x (octets), C=y (lignes) -> HL=octet apres l'image ; copie sans transparence, l'image doit tenir dans l'ecran
img_draw:
        push bc
        push de
.ligne:
        push de                         ; D = largeur, E = lignes restantes
        push hl
        ld l,c
        ld h,0
        add hl,hl
        ld de,line_addr
        add hl,de
        ld a,(hl)
        inc hl
        ld h,(hl)
        add a,b
        ld l,a
        ld a,h
        adc a,0
        ld h,a                          ; HL = line_addr(y) + x
        ex de,hl                        ; DE = ecran
        pop hl                          ; HL = image
        pop af                          ; A = largeur
        push af
        push bc
        ld c,a
        ld b,0
        ldir
        pop bc
        pop de
        inc c                           ; ligne d'ecran suivante
        dec e
        jr nz,.ligne
        pop de
        pop bc
        ret
