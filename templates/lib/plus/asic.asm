;=============================================================================
; asic.asm - l'ASIC du CPC+ / GX4000 (GX Studio)
; asic_init deverrouille l'ASIC et place sa page de registres en &4000-&7FFF
; (la RAM de &4000-&7FFF est alors cachee) :
;   &4000 images des 16 sprites (16x16, un octet par pixel = encre 1-15)
;   &6000 + 8*n : x (mot), y (mot), zoom du sprite n
;   &6400 palette : 16 encres de l'ecran, bordure, encres 1-15 des sprites (mots #0GRB)
;   &6C00 DMA (lib/plus/dma.asm)
; Les images des sprites viennent de build/sprites.bin, inclus par le programme
; principal sous l'etiquette sprites_bin (F_nom = numero de l'image 16x16).
;=============================================================================

; asic_init : -> rien ; ASIC deverrouille, page de registres en &4000 (ROM basse = page 0 de la cartouche)
asic_init:
        ld hl,.sequence
        ld bc,#BC00
        ld e,17
.octet:
        ld a,(hl)
        out (c),a                       ; sequence de deverrouillage sur le port du CRTC
        inc hl
        dec e
        jr nz,.octet
        ld bc,#7FB8
        out (c),c                       ; RMR2 : page 0 en &0000, registres de l'ASIC en &4000
        ret
.sequence:
        db #FF,#00,#FF,#77,#B3,#51,#A8,#D4,#62,#39,#9C,#46,#2B,#15,#8A,#CD,#EE

; pal_set : -> rien ; palette de l'ASIC : encres 0-15 depuis pal_screen, bordure = encre 0, sprites depuis pal_sprites
pal_set:
        ld hl,pal_screen
        ld de,#6400
        ld bc,32
        ldir
        ld hl,pal_screen
        ld bc,2
        ldir                            ; &6420 : bordure
        ld hl,pal_sprites
        ld bc,30
        ldir                            ; &6422 : encres 1-15 des sprites
        ret

; spr_set : A=sprite materiel (0-15), B=image (F_nom) -> ; copie l'image de sprites_bin dans l'ASIC et montre le sprite (zoom x2 en largeur)
spr_set:
        push af
        add a,#40
        ld d,a
        ld e,0                          ; DE = &4000 + 256 * sprite
        ld h,b
        ld l,0
        ld bc,sprites_bin
        add hl,bc                       ; HL = image
        ld bc,256
        ldir
        pop af
        add a,a
        add a,a
        add a,a
        add a,4
        ld l,a
        ld h,#60
        ld (hl),%1001                   ; zoom : x2 en largeur, x1 en hauteur
        ret

; spr_pos : A=sprite materiel (0-15), HL=x (0-639), DE=y (0-199) -> ; place le sprite (coin haut gauche)
spr_pos:
        ld b,h
        ld c,l
        add a,a
        add a,a
        add a,a
        ld l,a
        ld h,#60
        ld (hl),c
        inc hl
        ld (hl),b
        inc hl
        ld (hl),e
        inc hl
        ld (hl),d
        ret

; select_page : A=page de la cartouche (0-31) -> ; la page apparait en &C000 (ROM haute)
select_page:
        push bc
        or #80
        ld b,#DF
        out (c),a
        ld a,#80+SCREEN_MODE
        ld b,#7F
        out (c),a                       ; ROM basse et ROM haute actives
        pop bc
        ret
