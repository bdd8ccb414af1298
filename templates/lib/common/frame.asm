;=============================================================================
; frame.asm - interruption et attente de l'image (GX Studio)
; L'interruption du gate array arrive 6 fois par image (300 Hz, toutes les 52
; lignes). Celle qui tombe pendant la synchro verticale est la numero 0 ; la
; numero 5 arrive vers la fin de l'ecran affiche (ligne 190) : c'est elle qui
; compte une image dans frame_count, pour que le travail d'une image (sprites
; logiciels) se fasse quand le faisceau est dans la bordure.
; Sur CPC (SOUND_SW = 1) elle joue aussi les sons (snd_tick, lib/cpc/sound.asm).
; Sur CPC+ / GX4000, une table raster en cours (lib/plus/raster.asm) remplace
; les interruptions du gate array.
;=============================================================================

        VAR frame_count,2               ; images ecoulees (mot)
        VAR irq_n,1                     ; numero de l'interruption dans l'image (0-5)

; irq : -> rien ; interruption (IM 1, RST #38) : compte les images, joue les sons sur CPC
irq:
        push af
        push bc
        push de
        push hl
        push ix
        if ASIC
        ld a,(ras_on)
        or a
        jr z,.gate_array
        call raster_irq                 ; table raster en cours (lib/plus/raster.asm)
        jr .fin
.gate_array:
        endif
        ld b,#F5
        in a,(c)                        ; PPI port B : bit 0 = synchro verticale
        rra
        ld hl,irq_n
        jr nc,.suivante
        ld (hl),0                       ; synchro verticale : interruption 0
        jr .son
.suivante:
        inc (hl)
        ld a,(hl)
        cp 5
        jr nz,.son
        ld hl,(frame_count)
        inc hl
        ld (frame_count),hl
.son:
        if SOUND_SW
        call snd_tick
        endif
.fin:
        pop ix
        pop hl
        pop de
        pop bc
        pop af
        ei
        ret

; wait_frame : -> rien ; attend l'image suivante (interruptions autorisees)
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
