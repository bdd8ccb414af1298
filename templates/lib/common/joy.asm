;=============================================================================
; joy.asm - joystick 1 et clavier (GX Studio)
; La matrice du clavier se lit par le registre 14 du PSG ; la ligne 9 est le
; joystick 1. Sur les machines a clavier (HAS_KEYBOARD), les fleches et COPY
; s'ajoutent au joystick.
;=============================================================================

; kb_row : A=ligne de la matrice (0-9) -> A=touches (1 = appuyee) ; a appeler interruptions coupees
kb_row:
        ld bc,#F40E
        out (c),c                       ; registre 14 du PSG
        ld bc,#F6C0
        out (c),c                       ; selection
        ld bc,#F600
        out (c),c
        ld bc,#F792
        out (c),c                       ; port A du PPI en entree
        or #40
        ld b,#F6
        out (c),a                       ; lecture du PSG, ligne A
        ld b,#F4
        in a,(c)
        ld bc,#F782
        out (c),c                       ; port A du PPI en sortie
        ld bc,#F600
        out (c),c
        cpl
        ret

; read_joy : -> A=commandes (1 = appuye : bit 0 haut, 1 bas, 2 gauche, 3 droite, 4 feu 1, 5 feu 2) ; finit par EI
read_joy:
        push bc
        push de
        di
        ld a,9
        call kb_row
        and #3F
        if HAS_KEYBOARD
        ld e,a
        xor a
        call kb_row                     ; ligne 0 : bit 0 haut, bit 1 droite, bit 2 bas
        ld d,a
        and 1
        or e
        ld e,a
        ld a,d
        and 4
        rra
        or e
        ld e,a
        ld a,d
        and 2
        rla
        rla
        or e
        ld e,a
        ld a,1
        call kb_row                     ; ligne 1 : bit 0 gauche, bit 1 COPY
        ld d,a
        and 1
        rla
        rla
        or e
        ld e,a
        ld a,d
        and 2
        rla
        rla
        rla
        or e
        endif
        ei
        pop de
        pop bc
        ret
