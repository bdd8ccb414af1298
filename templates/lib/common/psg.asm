;=============================================================================
; psg.asm - acces au AY-3-8912 par le PPI 8255 (GX Studio)
;=============================================================================

; psg_write : A=registre (0-15), C=valeur -> ; ecrit un registre du PSG (B modifie)
psg_write:
        ld b,#F4
        out (c),a                       ; port A : numero du registre
        ld b,#F6
        ld a,#C0
        out (c),a                       ; port C : selection du registre
        xor a
        out (c),a
        ld b,#F4
        out (c),c                       ; port A : valeur
        ld b,#F6
        ld a,#80
        out (c),a                       ; port C : ecriture
        xor a
        out (c),a
        ret
