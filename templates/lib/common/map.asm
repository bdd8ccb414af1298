;=============================================================================
; map.asm - cartes de tuiles de assets/cartes et assets/tuiles (GX Studio)
; Une carte est decrite par 11 octets, comme dans l'en-tete d'une scene
; (SCN_nom+3) :
;   db MAP_nom_W,MAP_nom_H,TILES_jeu_W,TILES_jeu_H,0
;   dw MAP_nom,TILES_jeu,TFLAGS_jeu
; MAP_nom : une case par octet (numero de tuile), ligne apres ligne ;
; TILES_jeu : les tuiles l'une apres l'autre (TILES_jeu_W octets sur
; TILES_jeu_H lignes) ; TFLAGS_jeu : un octet d'attributs par tuile.
; Demande image.asm (img_draw).
;=============================================================================

        VAR map_tsize,2                 ; octets d'une tuile

; map_draw : IX=carte (11 octets), B=x (octets), C=y (lignes) -> ; dessine toute la carte, case 0,0 en x,y ; elle doit tenir dans l'ecran
map_draw:
        push bc
        push de
        push hl
        ld e,(ix+2)
        ld d,0
        ld a,(ix+3)
        call map_mul
        ld (map_tsize),hl               ; largeur * hauteur d'une tuile
        ld l,(ix+5)
        ld h,(ix+6)                     ; HL = case
        ld a,(ix+1)                     ; A = rangees
.rangee:
        push af
        push bc
        ld a,(ix+0)                     ; A = colonnes
.case:
        push af
        push bc
        push hl
        ld a,(hl)                       ; numero de la tuile
        ld de,(map_tsize)
        call map_mul
        ld e,(ix+7)
        ld d,(ix+8)
        add hl,de                       ; HL = tuile
        ld d,(ix+2)
        ld e,(ix+3)
        call img_draw
        pop hl
        inc hl
        pop bc
        ld a,b
        add a,(ix+2)
        ld b,a                          ; x de la case suivante
        pop af
        dec a
        jr nz,.case
        pop bc
        ld a,c
        add a,(ix+3)
        ld c,a                          ; y de la rangee suivante
        pop af
        dec a
        jr nz,.rangee
        pop hl
        pop de
        pop bc
        ret

; map_solid : IX=carte (11 octets), B=colonne, C=rangee -> A=attributs de la tuile (TFLAGS), NZ si elle est solide (bit 0)
map_solid:
        push de
        push hl
        ld e,(ix+0)
        ld d,0
        ld a,c
        call map_mul                    ; HL = rangee * largeur
        ld e,b
        add hl,de
        ld e,(ix+5)
        ld d,(ix+6)
        add hl,de
        ld e,(hl)                       ; E = tuile
        ld d,0
        ld l,(ix+9)
        ld h,(ix+10)
        add hl,de
        ld a,(hl)
        bit 0,a
        pop hl
        pop de
        ret

; map_mul : A=facteur, DE=facteur -> HL=A*DE ; AF, BC et DE gardes
map_mul:
        push af
        push bc
        ld hl,0
        ld b,8
.bit:
        add hl,hl
        add a,a
        jr nc,.suite
        add hl,de
.suite:
        djnz .bit
        pop bc
        pop af
        ret
