;=============================================================================
; sound.asm - lecteur de son logiciel du CPC (GX Studio, SOUND_SW = 1)
; Joue depuis l'interruption (300 Hz, 52 lignes) les listes de mots de
; build/gen.asm (snd_lists, NOM_OFS/_SPEED/_CH), les memes que le DMA du CPC+ :
;   #0RVV registre R du PSG = VV    #1nnn pause de n tics    #2nnn repetition n
;   #4001 boucle (retour apres le #2nnn tant que n > 0)       #4020 fin
; Un tic dure vitesse+1 lignes de 64 us, comme le prescaler du DMA.
; Trois canaux (0-2), comme les trois canaux DMA.
;=============================================================================

SND_LINES equ 52                        ; lignes par interruption

        VAR snd_state,3*12              ; par canal : actif, vitesse, pointeur, pause, repetitions, retour, lignes

; snd_init : -> rien ; melangeur R7 = #1C (sons A et B, bruit sur C), volumes a 0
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
        ret

; snd_play : HL=son (NOM_OFS), A=canal (NOM_CH, 0-2), C=vitesse (NOM_SPEED) -> ; joue la liste snd_lists+HL
snd_play:
        push ix
        push de
        push hl
        call snd_channel
        pop hl
        ld (ix+0),0                     ; canal arrete pendant la mise a jour
        ld de,snd_lists
        add hl,de
        ld (ix+2),l
        ld (ix+3),h
        ld (ix+1),c
        xor a
        ld (ix+4),a
        ld (ix+5),a
        ld (ix+6),a
        ld (ix+7),a
        ld (ix+10),a
        ld (ix+11),a
        inc a
        ld (ix+0),a
        pop de
        pop ix
        ret

; snd_channel : A=canal (0-2) -> IX=etat du canal ; HL, DE modifies
snd_channel:
        ld l,a
        ld h,0
        add hl,hl
        add hl,hl
        ld d,h
        ld e,l
        add hl,hl
        add hl,de                       ; canal * 12
        ld de,snd_state
        add hl,de
        push hl
        pop ix
        ret

; snd_tick : -> rien ; un pas du lecteur pour les 3 canaux (appele par irq)
snd_tick:
        ld ix,snd_state
        ld b,3
.canal:
        push bc
        ld a,(ix+0)
        or a
        call nz,snd_run
        ld de,12
        add ix,de
        pop bc
        djnz .canal
        ret

; snd_run : IX=etat du canal -> ; avance le canal de SND_LINES lignes
snd_run:
        ld l,(ix+10)
        ld h,(ix+11)
        ld de,SND_LINES
        add hl,de                       ; HL = lignes a consommer
        ld e,(ix+1)
        ld d,0
        inc de                          ; DE = lignes par tic
.pas:
        ld a,(ix+4)
        or (ix+5)
        jr z,.mot
        or a
        sbc hl,de
        jr c,.garde
        push hl
        ld l,(ix+4)
        ld h,(ix+5)
        dec hl
        ld (ix+4),l
        ld (ix+5),h
        pop hl
        jr .pas
.garde:
        add hl,de
        ld (ix+10),l
        ld (ix+11),h
        ret
.mot:
        push hl
        push de
        ld l,(ix+2)
        ld h,(ix+3)
        ld c,(hl)
        inc hl
        ld b,(hl)
        inc hl
        ld (ix+2),l
        ld (ix+3),h                     ; BC = mot
        ld a,b
        and #70
        jr nz,.commande
        ld a,b
        and 15
        call psg_write                  ; registre B&15 = C
        jr .suite
.commande:
        bit 4,b                         ; #1nnn : pause
        jr z,.repete
        ld a,b
        and 15
        ld (ix+5),a
        ld (ix+4),c
.repete:
        bit 5,b                         ; #2nnn : repetitions
        jr z,.controle
        ld a,b
        and 15
        ld (ix+7),a
        ld (ix+6),c
        ld a,(ix+2)
        ld (ix+8),a
        ld a,(ix+3)
        ld (ix+9),a
.controle:
        bit 6,b                         ; #4xxx : boucle, fin
        jr z,.suite
        bit 0,c
        jr z,.fin
        ld a,(ix+6)
        or (ix+7)
        jr z,.fin
        ld l,(ix+6)
        ld h,(ix+7)
        dec hl
        ld (ix+6),l
        ld (ix+7),h
        ld a,(ix+8)
        ld (ix+2),a
        ld a,(ix+9)
        ld (ix+3),a
.fin:
        bit 5,c
        jr z,.suite
        ld (ix+0),0                     ; fin de la liste
        pop de
        pop hl
        ret
.suite:
        pop de
        pop hl
        jp .pas
