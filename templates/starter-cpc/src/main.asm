;=============================================================================
; {{NAME_UPPER}}
; Projet GX Studio pour {{TARGET}} : disquette, RUN"{{SHORT}}
; Projet de depart : un vaisseau mene par le joystick 1 (ou les fleches du
; clavier), un ennemi qui va et vient, une musique jouee sous interruption.
; Le firmware charge le programme en cpc_start ; le programme charge ses
; banques (extra_files) puis prend la main sur la machine.
;=============================================================================
        include "../build/config.inc"

STACK_TOP equ #C000                     ; la pile descend sous l'ecran (&C000)
VAR_START equ #8000                     ; variables de &8000 a VPTR
VPTR = VAR_START
        include "../lib/common/var.asm"

        VAR vaisseau_x,1                ; x en octets (2 pixels du mode 0)
        VAR vaisseau_y,1                ; y en lignes
        VAR ennemi_x,1
        VAR ennemi_dx,1                 ; sens de l'ennemi : 1 ou -1

ENNEMI_Y equ 60

        org #1000
cpc_start:
        ld sp,STACK_TOP
        call load_extra                 ; banques de RAM (par le firmware)
        di
        ld a,#C3
        ld (#0038),a
        ld hl,irq
        ld (#0039),hl                   ; jp irq en &0038 (IM 1)
        im 1
        ld hl,VAR_START                 ; variables a zero
        ld bc,VARS_END-VAR_START
.zero:
        ld (hl),0
        inc hl
        dec bc
        ld a,b
        or c
        jr nz,.zero
        call screen_init
        call pal_set
        call snd_init
        ld hl,titre
        ld d,1                          ; colonne
        ld e,1                          ; rangee
        ld c,3                          ; encre
        call text_at
        ld a,36
        ld (vaisseau_x),a
        ld a,150
        ld (vaisseau_y),a
        ld a,1
        ld (ennemi_dx),a
        ld hl,MUSIQUE_OFS
        ld a,MUSIQUE_CH
        ld c,MUSIQUE_SPEED
        call snd_play
        ei

boucle:
        call wait_frame
        call sw_draw                    ; sprites a leur place de l'image d'avant
        call read_joy
        ld e,a                          ; E = commandes
        ld hl,spr_vaisseau              ; largeur (octets), hauteur
        ld a,80
        sub (hl)
        ld b,a                          ; B = x maxi
        inc hl
        ld a,200
        sub (hl)
        ld c,a                          ; C = y maxi
        ; le vaisseau suit le joystick
        ld a,(vaisseau_x)
        bit 2,e
        jr z,.droite
        or a
        jr z,.droite
        dec a
.droite:
        bit 3,e
        jr z,.x_ok
        cp b
        jr nc,.x_ok
        inc a
.x_ok:
        ld (vaisseau_x),a
        ld a,(vaisseau_y)
        bit 0,e
        jr z,.bas
        cp 2
        jr c,.bas
        sub 2
.bas:
        bit 1,e
        jr z,.y_ok
        add a,2
        cp c
        jr c,.y_ok
        jr z,.y_ok
        sub 2
.y_ok:
        ld (vaisseau_y),a
        ; l'ennemi va et vient
        ld hl,spr_ennemi
        ld a,80
        sub (hl)
        ld b,a
        ld a,(ennemi_dx)
        ld d,a
        ld a,(ennemi_x)
        add a,d
        ld (ennemi_x),a
        jr z,.demi_tour
        cp b
        jr c,.place
.demi_tour:
        ld a,d
        neg
        ld (ennemi_dx),a
.place:
        ; sprites logiciels
        ld a,(vaisseau_x)
        ld b,a
        ld a,(vaisseau_y)
        ld c,a
        ld d,F_VAISSEAU
        xor a
        call sw_set                     ; sprite 0 : le vaisseau
        ld a,(ennemi_x)
        ld b,a
        ld c,ENNEMI_Y
        ld d,F_ENNEMI
        ld a,1
        call sw_set                     ; sprite 1 : l'ennemi
        jp boucle

titre:  db "{{NAME_UPPER}}",0

        include "../build/gen.asm"
        include "../build/images.inc"
        include "../lib/common/frame.asm"
        include "../lib/common/screen.asm"
        include "../lib/common/text.asm"
        include "../lib/common/joy.asm"
        include "../lib/common/psg.asm"
        include "../lib/cpc/palette.asm"
        include "../lib/cpc/sprite.asm"
        include "../lib/cpc/sound.asm"
        include "../lib/cpc/loader.asm"

font:   incbin "../build/font.bin"      ; police 8x8, caracteres 32-90
sprites_m0:
        incbin "../build/sprites_m0.bin" ; images sans masque (M0_nom = decalage)
code_end:

VARS_END equ VPTR
        assert code_end<=VAR_START      ; le programme sous les variables
        assert VPTR<=STACK_TOP-256      ; place pour la pile
        include "../build/save.inc"
