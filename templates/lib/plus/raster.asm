;=============================================================================
; raster.asm - changements de couleur a une ligne de l'ecran (GX Studio, CPC+)
; build/gen.asm donne RASTER_nom : l'octet de la premiere ligne, puis des
; enregistrements de 4 octets (type, mot, ligne de l'enregistrement suivant) :
;   type 4 : encre (4 bits hauts du mot) = couleur #0GRB de l'ASIC
;   type 2 : fin de l'image (ligne 199) : une image de plus dans frame_count
;   type 3 : rearmement (ligne ARM_LINE) : la table repart de sa premiere ligne
; L'interruption raster de l'ASIC (ligne en &6800) remplace celle du gate
; array : raster_start passe en IM 2 (vecteur raster = 6) et compte les
; images elle-meme, wait_frame marche donc comme avant. Une couleur reste
; jusqu'a son changement suivant, y compris en haut de l'image suivante.
; Demande asic_init (page de registres en &4000) et frame.asm.
;=============================================================================

ARM_LINE equ 210                        ; rearmement dans le bord bas (l'ASIC compte les lignes sur 8 bits depuis la 1re ligne affichee)

        VAR raster_tab,2                ; table en cours
        VAR raster_ptr,2                ; prochain enregistrement
VPTR = (VPTR+255)&#FF00                 ; table des vecteurs IM 2 alignee sur 256
        VAR raster_vec,#101             ; +6 : raster ; +#FF : gate array (irq)

; raster_start : HL=table (RASTER_nom) -> ; la table s'execute a chaque image (IM 2, interruptions permises au retour)
raster_start:
        di
        ld (raster_tab),hl
        ld a,(hl)
        ld (#6800),a                    ; ligne du premier enregistrement
        inc hl
        ld (raster_ptr),hl
        ld hl,raster_irq
        ld (raster_vec+6),hl
        ld hl,irq
        ld (raster_vec+#FF),hl          ; interruption du gate array encore en attente
        ld a,raster_vec>>8
        ld i,a
        xor a
        ld (#6805),a                    ; vecteurs de l'ASIC : raster = 6
        im 2
        ei
        ret

; raster_irq : -> ; interruption raster : execute l'enregistrement et arme la ligne du suivant
raster_irq:
        push af
        push bc
        push de
        push hl
        ld hl,(raster_ptr)
        ld a,(hl)                       ; type
        inc hl
        ld e,(hl)
        inc hl
        ld d,(hl)                       ; DE = mot
        inc hl
        ld c,(hl)                       ; C = ligne suivante
        inc hl
        ld (raster_ptr),hl
        cp 4
        jr z,.encre
        cp 2
        jr z,.image
        ld hl,(raster_tab)              ; type 3 : retour au debut de la table
        ld c,(hl)
        inc hl
        ld (raster_ptr),hl
        jr .ligne
.image:
        ld hl,(frame_count)
        inc hl
        ld (frame_count),hl
        jr .ligne
.encre:
        ld a,d
        rrca
        rrca
        rrca
        and #1E                         ; encre * 2
        ld l,a
        ld h,#64                        ; HL = &6400 + 2 * encre
        ld (hl),e                       ; rouge, bleu
        inc hl
        ld a,d
        and 15
        ld (hl),a                       ; vert
.ligne:
        ld a,c
        ld (#6800),a
        pop hl
        pop de
        pop bc
        pop af
        ei
        ret
