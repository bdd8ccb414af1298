;=============================================================================
; sprite.asm - sprites logiciels en mode 0 (GX Studio)
; Les images viennent de build/gen.asm : spr_table (une adresse par image,
; numeros F_nom) vers des blocs spr_nom : largeur (octets), hauteur, puis pour
; chaque octet un masque et une donnee ; ecran = (ecran AND masque) OR donnee.
; sw_set note la place d'un sprite ; sw_draw efface les sprites de leur ancienne
; place (fond sauve) puis les redessine, une fois par image apres wait_frame.
; Un sprite doit tenir dans l'ecran : x + largeur <= 80, y + hauteur <= 200.
;=============================================================================

SW_MAX  equ 4                           ; nombre de sprites logiciels

        VAR sw_tab,SW_MAX*8             ; image+1 (0 = cache), x, y, affiche, adresse, largeur, hauteur
        VAR sw_save,SW_MAX*SPR_MAX_BYTES ; fond sous chaque sprite

; sw_set : A=sprite logiciel (0-3), D=image (F_nom, #FF = cache), B=x (octets, 0-79), C=y (lignes, 0-199) -> ; pris en compte par sw_draw
sw_set:
        push hl
        push de
        ld l,a
        ld h,0
        add hl,hl
        add hl,hl
        add hl,hl
        ld de,sw_tab
        add hl,de
        pop de
        inc d
        ld (hl),d                       ; image + 1
        dec d
        inc hl
        ld (hl),b
        inc hl
        ld (hl),c
        pop hl
        ret

; sw_draw : -> rien ; efface les sprites logiciels puis les dessine a leur nouvelle place
sw_draw:
        ; 1) du dernier au premier : remettre le fond sauve
        ld ix,sw_tab+(SW_MAX-1)*8
        ld hl,sw_save+(SW_MAX-1)*SPR_MAX_BYTES
        ld b,SW_MAX
.efface:
        push bc
        push hl
        ld a,(ix+3)
        or a
        jr z,.efface_suivant
        ld (ix+3),0
        ld e,(ix+4)
        ld d,(ix+5)                     ; DE = ecran
        ld a,(ix+7)
.efface_ligne:
        push af
        push de
        ld c,(ix+6)
        ld b,0
        ldir                            ; tampon -> ecran
        pop de
        call next_line
        pop af
        dec a
        jr nz,.efface_ligne
.efface_suivant:
        pop hl
        ld de,-SPR_MAX_BYTES
        add hl,de
        ld de,-8
        add ix,de
        pop bc
        djnz .efface
        ; 2) du premier au dernier : sauver le fond puis dessiner
        ld ix,sw_tab
        ld hl,sw_save
        ld b,SW_MAX
.dessine:
        push bc
        push hl
        ld a,(ix+0)
        or a
        jr z,.dessine_suivant
        dec a
        ld l,a
        ld h,0
        add hl,hl
        ld de,spr_table
        add hl,de
        ld e,(hl)
        inc hl
        ld d,(hl)                       ; DE = bloc de l'image
        ld a,(de)
        ld (ix+6),a                     ; largeur
        inc de
        ld a,(de)
        ld (ix+7),a                     ; hauteur
        inc de
        push de                         ; masques et donnees
        ld a,(ix+2)
        ld b,(ix+1)
        call scr_addr
        ld (ix+4),e
        ld (ix+5),d                     ; DE = ecran
        ld (ix+3),1
        pop bc
        pop hl                          ; HL = tampon du sprite
        push hl
        push bc
        push de
        ld a,(ix+7)
.sauve_ligne:
        push af
        push de
        ex de,hl
        ld c,(ix+6)
        ld b,0
        ldir                            ; ecran -> tampon
        ex de,hl
        pop de
        call next_line
        pop af
        dec a
        jr nz,.sauve_ligne
        pop de                          ; DE = ecran
        pop hl                          ; HL = masques et donnees
        ld a,(ix+7)
.ligne:
        push af
        push de
        ld b,(ix+6)
.octet:
        ld a,(de)
        and (hl)
        inc hl
        or (hl)
        inc hl
        ld (de),a
        inc de
        djnz .octet
        pop de
        call next_line
        pop af
        dec a
        jr nz,.ligne
.dessine_suivant:
        pop hl
        ld de,SPR_MAX_BYTES
        add hl,de
        ld de,8
        add ix,de
        pop bc
        djnz .dessine
        ret

; scr_addr : A=y (0-199), B=x (octets) -> DE=adresse ecran ; par line_addr, HL garde
scr_addr:
        push hl
        ld l,a
        ld h,0
        add hl,hl
        ld de,line_addr
        add hl,de
        ld e,(hl)
        inc hl
        ld d,(hl)
        ld a,e
        add a,b
        ld e,a
        adc a,d
        sub e
        ld d,a
        pop hl
        ret

; next_line : DE=adresse ecran -> DE=meme colonne, ligne suivante
next_line:
        ld a,d
        add a,8
        ld d,a
        ret nc
        ld a,e
        add a,#50
        ld e,a
        ld a,d
        adc a,#C0
        ld d,a
        ret
