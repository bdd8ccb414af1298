;=============================================================================
; loader.asm - fichiers de donnees sur la disquette et banques de RAM (GX Studio)
; extra_files (build/gen.asm) liste les banques d'images (assets/images/nom@N.png) :
;   db configuration : dw #4000 : db longueur,"BANKN.BIN"   ...   db 0
; load_extra les charge par le firmware (CAS IN OPEN / DIRECT / CLOSE) : a
; appeler au demarrage, avant de prendre la main sur la machine.
;=============================================================================

CAS_IN_OPEN   equ #BC77
CAS_IN_CLOSE  equ #BC7A
CAS_IN_DIRECT equ #BC83
CAS_BUFFER    equ #C000                 ; 2 Ko de travail du firmware (l'ecran, efface ensuite)

; load_extra : -> rien ; charge chaque fichier de extra_files dans sa banque (firmware necessaire)
load_extra:
        ld hl,extra_files
.fichier:
        ld a,(hl)
        or a
        jr z,.fin
        ld b,#7F
        out (c),a                       ; banque de destination en &4000
        inc hl
        ld e,(hl)
        inc hl
        ld d,(hl)                       ; DE = adresse de chargement
        inc hl
        ld b,(hl)                       ; B = longueur du nom
        inc hl                          ; HL = nom
        push de
        ld e,b
        ld d,0
        push hl
        add hl,de
        ex (sp),hl                      ; pile : entree suivante, adresse ; HL = nom
        ld de,CAS_BUFFER
        call CAS_IN_OPEN
        pop hl
        ex (sp),hl                      ; HL = adresse ; pile : entree suivante
        jr nc,.absent
        call CAS_IN_DIRECT
        call CAS_IN_CLOSE
.absent:
        pop hl
        jr .fichier
.fin:
        ld bc,#7FC0
        out (c),c                       ; RAM de base
        ret

; bank_set : A=configuration de banque (IMG_nom_BANK ; #C0 = RAM de base) -> ; la banque apparait en &4000-&7FFF
bank_set:
        push bc
        ld b,#7F
        out (c),a
        pop bc
        ret
