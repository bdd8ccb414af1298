;=============================================================================
; {{NAME_UPPER}}
; {{GAME_LABEL}} pour {{TARGET}} (C) : cartouche {{SHORT}}.CPR
; Demarrage de la machine en assembleur, puis le jeu en C : c_init (valeurs
; initiales des variables du C) et main() de src/main.c, qui se sert du kit
; des modeles (lib/gdk/gdk.h) et de lib/c/gx.h. Les niveaux sont les scenes de
; assets/scenes (editeur de scenes), leurs types d'objets dans objets.txt.
; La cartouche demarre en &0000 (page 0), sans firmware.
;=============================================================================
        include "../build/config.inc"
        include "../build/c_vars.inc"

STACK_TOP equ #C000                     ; la pile descend sous l'ecran (&C000)
VAR_START equ #8000                     ; variables en RAM, de &8000 a VPTR
VPTR = VAR_START
        include "../lib/common/var.asm"

        VAR c_ram,C_RAM_SIZE            ; variables du C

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
        call c_init
        ei
        call _main
.fin:
        jr .fin                         ; main() ne revient pas

        include "../build/c_code.asm"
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
        include "../lib/common/anim.asm"
        include "../lib/common/image.asm"
        include "../lib/common/map.asm"
        include "../lib/c/gx.asm"
{{GDK_SCROLL}}
        include "../lib/gdk/gdk.asm"

font:   incbin "../build/font.bin"      ; police 8x8, caracteres 32-90
sprites_bin:
        incbin "../build/sprites.bin"   ; images 16x16 des sprites materiels

VARS_END equ VPTR
        assert $<=#4000                 ; la page 0 de la cartouche
        assert VPTR<=STACK_TOP-256      ; place pour la pile
