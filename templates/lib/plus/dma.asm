;=============================================================================
; dma.asm - sons joues par le DMA de l'ASIC (GX Studio, CPC+ / GX4000)
; Les listes de mots de build/gen.asm (dma_lists, NOM_OFS/_SPEED/_CH) sont des
; instructions DMA de l'ASIC. Le DMA ne lit que la RAM : snd_init copie donc
; les listes de la cartouche dans la zone DMA_RAM. Le canal est arrete avant
; d'etre relance, et le registre de controle (&6C0F) est relu a chaque fois :
; un son fini n'est jamais relance par erreur.
; Demande asic_init (page de registres en &4000).
;=============================================================================

VPTR = (VPTR+1)&#FFFE                   ; le DMA lit des mots a adresse paire
        VAR DMA_RAM,DMA_LISTS_SIZE      ; copie des listes en RAM, lue par le DMA

; snd_init : -> rien ; melangeur R7 = #1C (sons A et B, bruit sur C), volumes a 0, listes copiees en DMA_RAM
snd_init:
        ld a,7
        ld c,#1C
        call psg_write
        ld a,8
        ld c,0
        call psg_write
        ld a,9
        ld c,0
        call psg_write
        ld a,10
        ld c,0
        call psg_write
        ld bc,DMA_LISTS_SIZE
        ld a,b
        or c
        ret z
        ld hl,dma_lists
        ld de,DMA_RAM
        ldir
        ret

; snd_play : HL=son (NOM_OFS), A=canal DMA (NOM_CH, 0-2), C=vitesse (NOM_SPEED) -> ; le DMA joue la liste DMA_RAM+HL
snd_play:
        push de
        ld de,DMA_RAM
        add hl,de                       ; HL = liste en RAM
        ld b,a
        add a,a
        add a,a
        ld e,a
        ld d,#6C                        ; DE = &6C00 + 4 * canal
        ld a,1
        inc b
.bit:
        dec b
        jr z,.canal
        add a,a
        jr .bit
.canal:
        ld b,a                          ; B = bit du canal
        ld a,(#6C0F)
        or b
        xor b
        and 7
        ld (#6C0F),a                    ; canal arrete (et remis a zero)
        ex de,hl
        ld (hl),e                       ; adresse de la liste
        inc hl
        ld (hl),d
        inc hl
        ld (hl),c                       ; prescaler = vitesse
        ld a,(#6C0F)
        and 7
        or b
        ld (#6C0F),a                    ; canal lance
        pop de
        ret
