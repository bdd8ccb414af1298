;=============================================================================
; {{NAME_UPPER}}
; Projet GX Studio pour {{TARGET}} (C) : disquette, RUN"{{SHORT}}
; Demarrage de la machine en assembleur, puis le programme C : c_init (valeurs
; initiales des variables du C) et main() de src/main.c. Les autres fichiers
; .c de src/ sont compiles avec lui (build/c_code.asm).
; Le firmware charge le programme en cpc_start ; le programme charge ses
; banques (extra_files) puis prend la main sur la machine.
;=============================================================================
        include "../build/config.inc"
        include "../build/c_vars.inc"

STACK_TOP equ #C000                     ; la pile descend sous l'ecran (&C000)
VAR_START equ #8000                     ; variables de &8000 a VPTR
VPTR = VAR_START
        include "../lib/common/var.asm"

        VAR c_ram,C_RAM_SIZE            ; variables du C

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
        include "../lib/cpc/palette.asm"
        include "../lib/cpc/sprite.asm"
        include "../lib/cpc/sound.asm"
        include "../lib/cpc/loader.asm"
        include "../lib/common/anim.asm"
        include "../lib/common/image.asm"
        include "../lib/common/map.asm"
        include "../lib/c/gx.asm"

font:   incbin "../build/font.bin"      ; police 8x8, caracteres 32-90
sprites_m0:
        incbin "../build/sprites_m0.bin" ; images sans masque (M0_nom = decalage)
code_end:

VARS_END equ VPTR
        assert code_end<=VAR_START      ; le programme sous les variables
        assert VPTR<=STACK_TOP-256      ; place pour la pile
        include "../build/save.inc"
