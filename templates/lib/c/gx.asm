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

        if ASIC
; _gx_wait_frame : -> ; void gx_wait_frame(void) : attend l'image suivante (wait_frame)
_gx_wait_frame equ wait_frame

; _gx_spr_set : A=sprite (0-15), L=image (F_nom) -> ; void gx_spr_set(n, image) par spr_set
_gx_spr_set:
        ld b,l
        jp spr_set

; _gx_sprite : A=sprite, DE=x, (pile)=y -> ; void gx_sprite(n, x, y) par spr_pos
_gx_sprite:
        pop hl                          ; retour
        ex (sp),hl                      ; HL = y, retour remis a sa place
        ex de,hl                        ; HL = x, DE = y
        jp spr_pos

        else
        VAR gx_img,SW_MAX               ; image de chaque sprite logiciel (gx_spr_set)

; _gx_wait_frame : -> ; void gx_wait_frame(void) : attend l'image (wait_frame) puis dessine les sprites (sw_draw)
_gx_wait_frame:
        call wait_frame
        push ix
        call sw_draw
        pop ix
        ret

; _gx_spr_set : A=sprite (0-3), L=image (F_nom, #FF = cache) -> ; void gx_spr_set(n, image) : image pour gx_sprite
_gx_spr_set:
        ld e,a
        ld d,0
        ld a,l
        ld hl,gx_img
        add hl,de
        ld (hl),a
        ret

; _gx_sprite : A=sprite, DE=x (octets), (pile)=y -> ; void gx_sprite(n, x, y) par sw_set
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
