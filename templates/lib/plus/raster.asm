;=============================================================================
; raster.asm - changements de couleur a des lignes choisies (GX Studio, CPC+ / GX4000)
; Les tables RASTER_nom (build/gen.asm, d'apres assets/rasters/*.ras) :
;   db premiere ligne
;   db 4 : dw encre*#1000 + #0GRB : db ligne suivante     (une encre change)
;   db 2 : dw 0 : db ARM_LINE                            (fin de l'image, ligne 199)
;   db 3 : dw 0 : db 0                                   (armement pour l'image suivante)
; L'interruption raster de l'ASIC (registre &6800 = ligne) remplace alors celles
; du gate array : irq (lib/common/frame.asm) passe ici, et c'est la fin de
; l'image qui compte frame_count et remet les encres de pal_screen.
; Demande asic_init.
;=============================================================================

ARM_LINE equ 220                        ; ligne de l'armement, dans la bordure du bas

        VAR ras_on,1                    ; 1 = table raster en cours
        VAR ras_table,2                 ; debut de la table
        VAR ras_ptr,2                   ; prochain changement

; raster_start : HL=table (RASTER_nom) -> ; les couleurs changent aux lignes de la table, a chaque image
raster_start:
        di
        ld (ras_table),hl
        ld a,(hl)
        inc hl
        ld (ras_ptr),hl
        ld (#6800),a                    ; ligne de la premiere interruption
        ld a,1
        ld (ras_on),a
        ei
        ret

; raster_irq : -> rien ; interruption raster : applique un changement de la table (appele par irq)
raster_irq:
        ld hl,(ras_ptr)
        ld a,(hl)                       ; type
        inc hl
        ld e,(hl)
        inc hl
        ld d,(hl)                       ; DE = mot
        inc hl
        ld b,(hl)                       ; B = ligne suivante
        inc hl
        ld (ras_ptr),hl
        cp 4
        jr nz,.fin_image
        ld a,d                          ; encre = D / 16
        rrca
        rrca
        rrca
        and #1E
        ld l,a
        ld h,#64                        ; HL = &6400 + 2 * encre
        ld (hl),e
        inc hl
        ld a,d
        and #0F
        ld (hl),a
        jr .ligne
.fin_image:
        cp 2
        jr nz,.armement
        ld hl,(frame_count)
        inc hl
        ld (frame_count),hl
        ld hl,pal_screen
        ld de,#6400
        ld bc,32
        ldir                            ; encres de depart pour le haut de l'image suivante
        ld b,ARM_LINE
        jr .ligne
.armement:
        ld hl,(ras_table)
        ld b,(hl)
        inc hl
        ld (ras_ptr),hl
.ligne:
        ld a,b
        ld (#6800),a
        ret
