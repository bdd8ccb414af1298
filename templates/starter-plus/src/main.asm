;=============================================================================
; {{NAME_UPPER}}
; Projet GX Studio pour {{TARGET}} : cartouche {{SHORT}}.CPR
; Projet de depart : un vaisseau mene par le joystick 1 (ou les fleches du
; clavier), un ennemi qui va et vient, une musique jouee par le DMA.
; La cartouche demarre en &0000 (page 0), sans firmware.
;=============================================================================
        include "../build/config.inc"

STACK_TOP equ #C000                     ; la pile descend sous l'ecran (&C000)
VAR_START equ #8000                     ; variables en RAM, de &8000 a VPTR
VPTR = VAR_START
        include "../lib/common/var.asm"

        VAR vaisseau_x,1                ; x / 4 (0-152)
        VAR vaisseau_y,1                ; y en lignes (0-184)
        VAR ennemi_x,1                  ; x / 4
        VAR ennemi_dx,1                 ; sens de l'ennemi : 1 ou -1

X_MAX   equ 152                         ; (640 - 32) / 4 : sprite de 16 pixels zoome x2
Y_MAX   equ 184                         ; 200 - 16
ENNEMI_Y equ 40

        buildcpr
        bank 0
        org #0000
        di
        jp start

        org #0038
        jp irq                          ; interruption (IM 1)

start:
        ld sp,STACK_TOP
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
        call asic_init
        call pal_set
        call snd_init
        ld hl,titre
        ld d,1                          ; colonne
        ld e,1                          ; rangee
        ld c,3                          ; encre
        call text_at
        xor a
        ld b,F_VAISSEAU
        call spr_set                    ; sprite 0 : le vaisseau
        ld a,1
        ld b,F_ENNEMI
        call spr_set                    ; sprite 1 : l'ennemi
        ld a,X_MAX/2
        ld (vaisseau_x),a
        ld a,Y_MAX-16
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
        call read_joy
        ld e,a                          ; E = commandes
        ld b,X_MAX
        ld c,Y_MAX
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
        ; sprites materiels : x * 4 en pixels du mode 2
        ld a,(vaisseau_x)
        ld l,a
        ld h,0
        add hl,hl
        add hl,hl
        ld a,(vaisseau_y)
        ld e,a
        ld d,0
        xor a
        call spr_pos
        ld a,(ennemi_x)
        ld l,a
        ld h,0
        add hl,hl
        add hl,hl
        ld de,ENNEMI_Y
        ld a,1
        call spr_pos
        jp boucle

titre:  db "{{NAME_UPPER}}",0

        include "../build/gen.asm"
        include "../build/images.inc"
        include "../lib/common/frame.asm"
        include "../lib/common/screen.asm"
        include "../lib/common/text.asm"
        include "../lib/common/joy.asm"
        include "../lib/common/psg.asm"
        include "../lib/plus/asic.asm"
        include "../lib/plus/dma.asm"
        include "../lib/plus/raster.asm"

font:   incbin "../build/font.bin"      ; police 8x8, caracteres 32-90
sprites_bin:
        incbin "../build/sprites.bin"   ; images 16x16 des sprites materiels

VARS_END equ VPTR
        assert $<=#4000                 ; la page 0 de la cartouche (16 Ko) suffit
        assert VPTR<=STACK_TOP-256      ; place pour la pile
