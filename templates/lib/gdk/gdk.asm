;=============================================================================
; gdk.asm - kit des modeles de jeux (GX Studio, CPC+ / GX4000) : routines C de
; lib/gdk/gdk.h. Une scene SCN_nom (build/images.inc) :
;   +0 type, nombre d'objets, nombre de zones ; +3 la carte (11 octets, comme
;   pour map.asm) ; +14 objets (13 octets : type, x, y, 4 parametres) ; +16
;   zones (17 octets : type, x, y, l, h, 4 parametres).
; Acteur n (16 octets, sprite materiel n) : +0 type (0 = libre), +1 image,
; +2 x, +4 y (dans la scene), +6 dx, +7 dy, +8 objet, +10 6 octets du jeu.
; A inclure apres le defilement choisi ({{GDK_SCROLL}} : gdk_hscroll.asm,
; gdk_scroll8.asm ou gdk_noscroll.asm, qui donnent gdk_draw et _gdk_scroll),
; map.asm et asic.asm.
;=============================================================================

GDK_NB equ 16                           ; acteurs = sprites materiels (GDK_ACTORS de gdk.h)
GDK_FIRST equ 4                         ; acteurs crees pour les objets : 4-15

        VAR gdk_actors,GDK_NB*16
        VAR gdk_done,256                ; objets deja devenus acteurs
        VAR gdk_col0,2                  ; premier caractere montre (colonne de la carte)
        VAR gdk_row0,2                  ; premiere rangee montree
        VAR gdk_acc_y,1                 ; defilement vertical en attente (gdk_scroll8)
        VAR gdk_scn,2                   ; scene en cours
        VAR gdk_cam_x,2                 ; camera : coin haut gauche de l'ecran
        VAR gdk_cam_y,2
        VAR gdk_imgs,2                  ; images des types d'objets
        VAR gdk_tmp,1
        VAR gdk_tx,2
        VAR gdk_ty,2
_gdk_actors equ gdk_actors
_gdk_scn equ gdk_scn
_gdk_cam_x equ gdk_cam_x
_gdk_cam_y equ gdk_cam_y

; _gdk_load : HL=scene (SCN_nom), DE=images (une par type K_nom, #FF = pas d'acteur) -> ; void gdk_load(scene, images) : acteurs liberes, camera en 0,0 (bas de la carte en shmup_v), carte dessinee
_gdk_load:
        push ix
        ld (gdk_scn),hl
        ld (gdk_imgs),de
        ld hl,gdk_actors
        ld bc,GDK_NB*16+256+5       ; acteurs, objets faits, colonne, rangee, attente
.zero:
        ld (hl),0
        inc hl
        dec bc
        ld a,b
        or c
        jr nz,.zero
        ld hl,#6004                     ; zoom du sprite 0
        ld b,GDK_NB
.cache:
        ld (hl),a                       ; zoom 0 : sprite cache
        ld a,l
        add a,8
        ld l,a
        xor a
        djnz .cache
        ld h,a
        ld l,a
        ld (gdk_cam_x),hl
        ld ix,(gdk_scn)
        ld a,(ix+0)
        cp 1                            ; SCENE_SHMUP_V : on part du bas
        jr nz,.dessin
        ld l,(ix+4)
        ld h,0
        add hl,hl
        add hl,hl
        add hl,hl
        ld de,-200
        add hl,de
        bit 7,h
        jr z,.dessin
        ld hl,0
.dessin:
        ld (gdk_cam_y),hl
        call gdk_draw
        pop ix
        ret

; gdk_actor : A=acteur -> HL=son adresse ; DE modifie
gdk_actor:
        ld l,a
        ld h,0
        add hl,hl
        add hl,hl
        add hl,hl
        add hl,hl
        ld de,gdk_actors
        add hl,de
        ret

; _gdk_free : A=acteur -> ; void gdk_free(n) : acteur libre, sprite cache
_gdk_free:
        push af
        call gdk_actor
        ld (hl),0
        pop af
        add a,a
        add a,a
        add a,a
        add a,4
        ld l,a
        ld h,#60
        ld (hl),0                       ; zoom 0
        ret

; _gdk_update : -> ; void gdk_update(void) : objets entres dans l'ecran -> acteurs, acteurs deplaces et places (hors de l'ecran : liberes)
_gdk_update:
        push ix
        call gdk_spawn
        ld ix,gdk_actors
        xor a
.acteur:
        push af
        ld c,a                          ; C = acteur
        ld a,(ix+0)
        or a
        jr z,.suivant
        ld a,(ix+6)
        ld e,a
        rla
        sbc a,a
        ld d,a
        ld l,(ix+2)
        ld h,(ix+3)
        add hl,de
        ld (ix+2),l
        ld (ix+3),h                     ; x += dx
        ld de,(gdk_cam_x)
        or a
        sbc hl,de
        push hl                         ; x a l'ecran
        ld de,64
        add hl,de
        ld de,640+128
        or a
        sbc hl,de
        jr nc,.dehors                   ; hors de -64..703
        ld a,(ix+7)
        ld e,a
        rla
        sbc a,a
        ld d,a
        ld l,(ix+4)
        ld h,(ix+5)
        add hl,de
        ld (ix+4),l
        ld (ix+5),h                     ; y += dy
        ld de,(gdk_cam_y)
        or a
        sbc hl,de
        ex de,hl                        ; DE = y a l'ecran
        ld hl,32
        add hl,de
        ld a,h
        or a
        jr nz,.dehors                   ; hors de -32..223
        pop hl
        ld a,c
        call spr_pos
        jr .suivant
.dehors:
        pop hl
        ld a,c
        call _gdk_free
.suivant:
        ld de,16
        add ix,de
        pop af
        inc a
        cp GDK_NB
        jr nz,.acteur
        pop ix
        ret

; gdk_spawn : -> ; cree un acteur (GDK_FIRST-15) pour chaque objet de la scene qui entre dans l'ecran (x de -32 a 639, y de -16 a 199 a l'ecran), une fois par objet ; IX modifie
gdk_spawn:
        ld ix,(gdk_scn)
        ld b,(ix+1)
        ld a,b
        or a
        ret z
        ld l,(ix+14)
        ld h,(ix+15)
        push hl
        pop ix                          ; IX = objet
        ld hl,gdk_done
.objet:
        ld a,(hl)
        or a
        jp nz,.suivant
        push hl
        push bc
        ld e,(ix+0)
        ld d,0
        ld hl,(gdk_imgs)
        add hl,de
        ld a,(hl)
        cp #FF
        jp z,.non                       ; pas d'acteur pour ce type
        ld c,a                          ; C = image
        ld l,(ix+1)
        ld h,(ix+2)
        ld de,(gdk_cam_x)
        or a
        sbc hl,de
        ld de,32
        add hl,de
        ld de,640+32
        or a
        sbc hl,de
        jr nc,.non
        ld l,(ix+3)
        ld h,(ix+4)
        ld de,(gdk_cam_y)
        or a
        sbc hl,de
        ld de,16
        add hl,de
        ld de,200+16
        or a
        sbc hl,de
        jr nc,.non
        ld a,GDK_FIRST
        ld hl,gdk_actors+GDK_FIRST*16
        ld de,16
.libre:
        inc (hl)
        dec (hl)
        jr z,.trouve
        add hl,de
        inc a
        cp GDK_NB
        jr nz,.libre
        jr .non                         ; tous pris : on reessaiera
.trouve:
        push af
        ld a,(ix+0)
        ld (hl),a                       ; type
        inc hl
        ld (hl),c                       ; image
        inc hl
        ld a,(ix+1)
        ld (hl),a
        inc hl
        ld a,(ix+2)
        ld (hl),a
        inc hl
        ld a,(ix+3)
        ld (hl),a
        inc hl
        ld a,(ix+4)
        ld (hl),a
        inc hl
        ld (hl),0                       ; dx
        inc hl
        ld (hl),0                       ; dy
        inc hl
        push ix
        pop de
        ld (hl),e
        inc hl
        ld (hl),d                       ; objet
        ld b,6
.donnees:
        inc hl
        ld (hl),0
        djnz .donnees
        pop af
        ld b,c
        call spr_set                    ; image dans le sprite, zoom x2
        pop bc
        pop hl
        ld (hl),1                       ; objet fait
        jr .suivant
.non:
        pop bc
        pop hl
.suivant:
        inc hl
        ld de,13
        add ix,de
        dec b
        jp nz,.objet
        ret

; _gdk_collide : A=acteur -> A=premier acteur (GDK_FIRST-15) dont la boite 32x16 touche la sienne, #FF sinon ; uint8_t gdk_collide(n)
_gdk_collide:
        push ix
        ld c,a
        call gdk_actor
        inc hl
        inc hl
        ld e,(hl)
        inc hl
        ld d,(hl)
        ld (gdk_tx),de
        inc hl
        ld e,(hl)
        inc hl
        ld d,(hl)
        ld (gdk_ty),de
        ld ix,gdk_actors+GDK_FIRST*16
        ld b,GDK_FIRST
.acteur:
        ld a,b
        cp c
        jr z,.suivant
        ld a,(ix+0)
        or a
        jr z,.suivant
        ld l,(ix+2)
        ld h,(ix+3)
        ld de,(gdk_tx)
        or a
        sbc hl,de
        ld de,31
        add hl,de
        ld de,63
        or a
        sbc hl,de
        jr nc,.suivant                  ; ecart en x de 32 ou plus
        ld l,(ix+4)
        ld h,(ix+5)
        ld de,(gdk_ty)
        or a
        sbc hl,de
        ld de,15
        add hl,de
        ld de,31
        or a
        sbc hl,de
        jr nc,.suivant                  ; ecart en y de 16 ou plus
        ld a,b
        pop ix
        ret
.suivant:
        ld de,16
        add ix,de
        inc b
        ld a,b
        cp GDK_NB
        jr nz,.acteur
        ld a,#FF
        pop ix
        ret

; gdk_div : HL=dividende, C=diviseur (1-127) -> HL=quotient, A=reste ; B modifie
gdk_div:
        xor a
        ld b,16
.bit:
        add hl,hl
        rla
        cp c
        jr c,.zero
        sub c
        inc l
.zero:
        djnz .bit
        ret

; _gdk_tile_at : HL=x, DE=y (dans la scene) -> A=attributs de la tuile (TFLAGS, bit 0 = solide), 0 hors de la carte ; uint8_t gdk_tile_at(x, y)
_gdk_tile_at:
        bit 7,h
        jr nz,.hors
        bit 7,d
        jr nz,.hors
        push ix
        ld ix,(gdk_scn)
        push de
        ld a,(ix+5)
        add a,a
        add a,a
        add a,a
        ld c,a                          ; largeur d'une tuile en pixels du mode 2
        call gdk_div
        ex (sp),hl                      ; HL = y, colonne sur la pile
        ld c,(ix+6)
        call gdk_div                    ; HL = rangee
        pop de                          ; DE = colonne
        ld a,d
        or h
        jr nz,.hors_ix
        ld a,e
        cp (ix+3)
        jr nc,.hors_ix
        ld a,l
        cp (ix+4)
        jr nc,.hors_ix
        ld b,e
        ld c,l
        ld de,3
        add ix,de
        call map_solid
        pop ix
        ret
.hors_ix:
        pop ix
.hors:
        xor a
        ret

; _gdk_zone_at : HL=x, DE=y (dans la scene) -> DE=zone qui contient le point, 0 sinon ; const gdk_zone *gdk_zone_at(x, y)
_gdk_zone_at:
        push ix
        ld (gdk_tx),hl
        ld (gdk_ty),de
        ld ix,(gdk_scn)
        ld b,(ix+2)
        ld l,(ix+16)
        ld h,(ix+17)
        push hl
        pop ix
        ld a,b
        or a
        jr z,.aucune
.zone:
        ld hl,(gdk_tx)
        ld e,(ix+1)
        ld d,(ix+2)
        or a
        sbc hl,de
        ld e,(ix+5)
        ld d,(ix+6)
        or a
        sbc hl,de
        jr nc,.suivante                 ; x hors de la zone
        ld hl,(gdk_ty)
        ld e,(ix+3)
        ld d,(ix+4)
        or a
        sbc hl,de
        ld e,(ix+7)
        ld d,(ix+8)
        or a
        sbc hl,de
        jr nc,.suivante
        push ix
        pop de
        pop ix
        ret
.suivante:
        ld de,17
        add ix,de
        djnz .zone
.aucune:
        ld de,0
        pop ix
        ret

        if GDK_SCROLL
; gdk_cell : B=colonne (0-39), C=rangee (0-24) de l'ecran -> ; dessine ce caractere de la carte (tuiles de 4 octets x 8 lignes ; hors de la carte : tuile 0) ; A modifie
gdk_cell:
        push bc
        push de
        push hl
        push ix
        ld ix,(gdk_scn)
        ld hl,(gdk_col0)
        ld e,b
        ld d,0
        add hl,de                       ; colonne de la carte, en caracteres
        ld a,l
        and 1
        add a,a
        ld (gdk_tmp),a                  ; moitie gauche (0) ou droite (2) de la tuile
        srl h
        rr l                            ; HL = colonne de la tuile
        ld a,h
        or a
        jr nz,.vide
        ld a,l
        cp (ix+3)
        jr nc,.vide
        push hl
        ld hl,(gdk_row0)
        ld e,c
        add hl,de                       ; HL = rangee de la carte
        ld a,h
        or a
        jr nz,.vide_pop
        ld a,l
        cp (ix+4)
        jr nc,.vide_pop
        ld e,(ix+3)
        call map_mul                    ; HL = rangee * largeur
        pop de
        add hl,de
        ld e,(ix+8)
        ld d,(ix+9)
        add hl,de
        ld a,(hl)                       ; A = tuile
.tuile:
        ld l,a
        ld h,0
        add hl,hl
        add hl,hl
        add hl,hl
        add hl,hl
        add hl,hl
        ld e,(ix+10)
        ld d,(ix+11)
        add hl,de
        ld a,(gdk_tmp)
        ld e,a
        ld d,0
        add hl,de
        ld a,4
        call scr_char
        pop ix
        pop hl
        pop de
        pop bc
        ret
.vide_pop:
        pop hl
.vide:
        xor a
        jr .tuile

; gdk_col : B=colonne de l'ecran -> ; dessine la colonne (25 caracteres) ; A modifie
gdk_col:
        push bc
        ld c,0
.car:
        call gdk_cell
        inc c
        ld a,c
        cp 25
        jr nz,.car
        pop bc
        ret

; gdk_row : C=rangee de l'ecran -> ; dessine la rangee (40 caracteres) ; A modifie
gdk_row:
        push bc
        ld b,0
.car:
        call gdk_cell
        inc b
        ld a,b
        cp 40
        jr nz,.car
        pop bc
        ret

; gdk_screen : -> ; dessine tout l'ecran depuis la carte
gdk_screen:
        ld c,0
.rangee:
        call gdk_row
        inc c
        ld a,c
        cp 25
        jr nz,.rangee
        ret

; gdk_hmove : A=dx (pixels du mode 2, signe) -> ; deplace gdk_cam_x dans la carte, montre la vue (gdk_view) et dessine les colonnes qui entrent ; IX modifie
gdk_hmove:
        ld e,a
        rla
        sbc a,a
        ld d,a
        ld hl,(gdk_cam_x)
        add hl,de
        bit 7,h
        jr z,.positif
        ld hl,0
.positif:
        push hl
        ld ix,(gdk_scn)
        ld a,(ix+5)
        add a,a
        add a,a
        add a,a                         ; largeur d'une tuile en pixels du mode 2
        ld e,a
        ld d,0
        ld a,(ix+3)
        call map_mul
        ld de,-640
        add hl,de                       ; HL = x le plus grand
        bit 7,h
        jr z,.max
        ld hl,0
.max:
        pop de
        push hl
        or a
        sbc hl,de
        pop hl
        jr c,.borne
        ex de,hl
.borne:
        ld (gdk_cam_x),hl
        ld hl,(gdk_col0)
        push hl
        call gdk_view
        pop de
        ld hl,(gdk_col0)
        or a
        sbc hl,de                       ; colonnes parcourues
        ret z
        jr c,.gauche
        ld a,h
        or a
        jp nz,gdk_screen
        ld a,l
        cp 40
        jp nc,gdk_screen
        neg
        add a,40
        ld b,a
.droite:
        call gdk_col
        inc b
        ld a,b
        cp 40
        jr nz,.droite
        ret
.gauche:
        xor a
        sub l
        ld l,a
        sbc a,a
        sub h
        jp nz,gdk_screen
        ld a,l
        cp 40
        jp nc,gdk_screen
        ld e,a
        ld b,0
.colonne:
        call gdk_col
        inc b
        ld a,b
        cp e
        jr nz,.colonne
        ret
        endif
