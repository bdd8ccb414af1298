;=============================================================================
; screen.asm - ecran (GX Studio)
; Ecran standard de 200 lignes en &C000 (80 octets par ligne), mode SCREEN_MODE
; (config.inc). Les couleurs sont posees ensuite par pal_set (lib/cpc ou lib/plus).
;=============================================================================

; screen_init : -> rien ; CRTC standard 50 Hz, ecran en &C000, mode SCREEN_MODE, ecran efface (ROM haute coupee)
screen_init:
        ld hl,crtc_regs
        ld bc,#BC00                     ; B = port de selection du CRTC, C = registre
.reg:
        out (c),c
        ld a,(hl)
        inc b                           ; #BD : ecriture du registre
        out (c),a
        dec b
        inc hl
        inc c
        ld a,c
        cp 14
        jr nz,.reg
        if ASIC
        ld a,#88+SCREEN_MODE            ; ROM basse (la cartouche) gardee, ROM haute coupee
        else
        ld a,#8C+SCREEN_MODE            ; ROM basse et haute coupees
        endif
        ld b,#7F
        out (c),a
        ; cls : l'ecran entier a l'encre 0
        ld hl,#C000
        ld de,#C001
        ld bc,#3FFF
        ld (hl),0
        ldir
        ret

crtc_regs:
        db 63,40,46,#8E,38,0,25,30,0,7,0,0,#30,0
