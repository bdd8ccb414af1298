;=============================================================================
; gx.asm - glue entre le C (lib/c/gx.h) et la bibliotheque assembleur (GX Studio)
; Chaque _gx_nom appelle une routine de lib/common, lib/cpc ou lib/plus.
; Convention d'appel de SDCC 4.2 : 1er parametre dans A (8 bits) ou HL (16 bits),
; 2e dans L (8 bits apres A) ou DE (16 bits), les suivants sur la pile, que la
; fonction appelee retire ; resultat dans A (8 bits). IX (cadre du C) est garde.
; A inclure une fois par src/main.asm, apres les fichiers de lib/ qu'il appelle.
;=============================================================================

; _gx_joy : -> A=commandes du joystick 1 (read_joy) ; uint8_t gx_joy(void)
_gx_joy equ read_joy

; _gx_text : HL=texte, (pile)=colonne, rangee, encre -> ; void gx_text(s, col, row, ink) par text_at
_gx_text:
        ex de,hl                        ; DE = texte
        ld hl,2
        add hl,sp
        ld a,(hl)                       ; colonne
        inc hl
        ld b,(hl)                       ; rangee
        inc hl
        ld c,(hl)                       ; encre
        ex de,hl                        ; HL = texte
        ld d,a
        ld e,b
        call text_at
        pop hl                          ; retour
        inc sp
        inc sp
        inc sp                          ; parametres retires
        jp (hl)

; _gx_sound : HL=son (NOM_OFS), (pile)=vitesse, canal -> ; void gx_sound(ofs, speed, ch) par snd_play
_gx_sound:
        pop de                          ; retour
        pop bc                          ; C = vitesse, B = canal
        push de
        ld a,b
        jp snd_play

; _gx_blit : HL=image (IMG_nom), (pile)=largeur, hauteur, x, y -> ; void gx_blit(img, w, h, x, y) par img_draw
_gx_blit:
        ex de,hl                        ; DE = image
        pop hl                          ; retour
        pop bc                          ; C = largeur, B = hauteur
        ex (sp),hl                      ; L = x, H = y, retour remis a sa place
        ld a,c
        ld c,h                          ; C = y
        ld h,b
        ld b,l                          ; B = x
        ld l,h                          ; L = hauteur
        ld h,a                          ; H = largeur
        ex de,hl                        ; D = largeur, E = hauteur, HL = image
        jp img_draw

; _gx_anim_start : HL=etat (gx_anim), DE=animation (ANIM_nom) -> A=premiere image ; uint8_t gx_anim_start(a, anim)
_gx_anim_start:
        push ix
        push hl
        pop ix
        ex de,hl
        call anim_start
        pop ix
        ret

; _gx_anim_step : HL=etat (gx_anim) -> A=image a montrer ; uint8_t gx_anim_step(a), une fois par image
_gx_anim_step:
        push ix
        push hl
        pop ix
        call anim_step
        pop ix
        ret

; _gx_map_draw : HL=carte (gx_map), (pile)=x, y -> ; void gx_map_draw(m, x, y) par map_draw
_gx_map_draw:
        pop de                          ; retour
        pop bc                          ; C = x, B = y
        push de
        ld a,b
        ld b,c                          ; B = x
        ld c,a                          ; C = y
        push ix
        push hl
        pop ix
        call map_draw
        pop ix
        ret

; _gx_tile_solid : HL=carte (gx_map), (pile)=colonne, rangee -> A=1 si la tuile est solide ; uint8_t gx_tile_solid(m, col, row) par map_solid
_gx_tile_solid:
        pop de                          ; retour
        pop bc                          ; C = colonne, B = rangee
        push de
        ld a,b
        ld b,c                          ; B = colonne
        ld c,a                          ; C = rangee
        push ix
        push hl
        pop ix
        call map_solid
        pop ix
        and 1
        ret

        if ASIC
; _gx_raster_start : HL=table (RASTER_nom) -> ; void gx_raster_start(table) par raster_start
_gx_raster_start equ raster_start

; _gx_wait_frame : -> ; void gx_wait_frame(void) : attend l'image suivante (wait_frame), sur CPC dessine ensuite les sprites (sw_draw)
_gx_wait_frame equ wait_frame

; _gx_spr_set : A=sprite (0-15, CPC : 0-3), L=image (F_nom, CPC : #FF = cache) -> ; void gx_spr_set(n, image) par spr_set, sur CPC image pour gx_sprite
_gx_spr_set:
        ld b,l
        jp spr_set

; _gx_sprite : A=sprite, DE=x (CPC : en octets), (pile)=y -> ; void gx_sprite(n, x, y) par spr_pos, sur CPC par sw_set
_gx_sprite:
        pop hl                          ; retour
        ex (sp),hl                      ; HL = y, retour remis a sa place
        ex de,hl                        ; HL = x, DE = y
        jp spr_pos

        else
; _gx_bank_set : A=configuration (IMG_nom_BANK, #C0 = RAM de base) -> ; void gx_bank_set(cfg) par bank_set
_gx_bank_set equ bank_set

        VAR gx_img,SW_MAX               ; image de chaque sprite logiciel (gx_spr_set)

_gx_wait_frame:
        call wait_frame
        push ix
        call sw_draw
        pop ix
        ret

_gx_spr_set:
        ld e,a
        ld d,0
        ld a,l
        ld hl,gx_img
        add hl,de
        ld (hl),a
        ret

_gx_sprite:
        pop hl                          ; retour
        ex (sp),hl                      ; L = y, retour remis a sa place
        ld b,e                          ; B = x
        ld c,l                          ; C = y
        ld e,a
        ld d,0
        ld hl,gx_img
        add hl,de
        ld d,(hl)                       ; D = image
        jp sw_set
        endif
