;=============================================================================
; frame.asm - interruption et attente de l'image (GX Studio)
; L'interruption du gate array arrive 6 fois par image (300 Hz) ; celle qui
; tombe pendant la synchro verticale compte une image dans frame_count.
; Sur CPC (SOUND_SW = 1) elle joue aussi les sons (snd_tick, lib/cpc/sound.asm).
;=============================================================================

        VAR frame_count,2               ; images ecoulees (mot)

; irq : -> ; interruption (IM 1, RST #38) : compte les images, joue les sons sur CPC
irq:
        push af
        push bc
        push de
        push hl
        push ix
        ld b,#F5
        in a,(c)                        ; PPI port B : bit 0 = synchro verticale
        rra
        jr nc,.son
        ld hl,(frame_count)
        inc hl
        ld (frame_count),hl
.son:
        if SOUND_SW
        call snd_tick
        endif
        pop ix
        pop hl
        pop de
        pop bc
        pop af
        ei
        ret

; wait_frame : -> ; attend l'image suivante (interruptions autorisees)
wait_frame:
        push af
        push hl
        ld hl,frame_count
        ld a,(hl)
.attente:
        halt
        cp (hl)
        jr z,.attente
        pop hl
        pop af
        ret

; wait_frames : B=nombre d'images (1-255) -> ; attend B images
wait_frames:
        call wait_frame
        djnz wait_frames
        ret
