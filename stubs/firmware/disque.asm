; Firmware de REMPLACEMENT (stand-in, pas la ROM d'Amstrad) : partie résidente, disque et appels CAS.
; Lecture d'une disquette au format DATA du lecteur A par le uPD765 (&FA7E moteur, &FB7E état,
; &FB7F données) : 40 pistes de 9 secteurs &C1-&C9 de 512 octets, blocs de 1 Ko (2 secteurs),
; répertoire = blocs 0 et 1 (piste 0, secteurs &C1-&C4), 64 entrées de 32 octets, une entrée par
; tranche de 16 Ko du fichier ; le fichier commence par l'en-tête AMSDOS de 128 octets.
; Reste en RAM après RUN" (zone &B900-&BFFF que le garde de l'émulateur tient pour du firmware).

        org &B900

; Ouvre le fichier nommé en HL (B caractères, "NOM" ou "NOM.EXT") avec le tampon (bufp) :
; 512 octets de secteur puis l'en-tête en (bufp)+512. Sans extension : NOM.BIN, sinon NOM.*
; -> C si trouvé, HL = en-tête, DE = adresse de chargement, BC = longueur, A = type
open:   call parse
        push af                 ; Z : pas d'extension donnée
        ld bc,&FA7E             ; moteur
        ld a,1
        out (c),a
        ld a,7                  ; recalibrage
        call fdc_put
        xor a
        call fdc_put
        call fdc_sense
        xor a
        call find_ext
        jr c,.trouve
        pop af
        ret nz                  ; (NC)
        ld hl,pat+8             ; NOM.*
        ld (hl),63
        inc hl
        ld (hl),63
        inc hl
        ld (hl),63
        xor a
        call find_ext
        ret nc
        push af
.trouve: pop af
        ld a,(blocs)            ; premier secteur du fichier -> en-tête
        ld l,a
        ld h,0
        add hl,hl
        call read_sec
        ret nc
        ld hl,(bufp)
        ld d,h
        ld e,l
        inc d
        inc d
        ld bc,128
        ldir
        ld hl,(bufp)
        inc h
        inc h
        push hl
        ld de,&12
        add hl,de
        ld a,(hl)               ; type (&12)
        inc hl
        inc hl
        inc hl
        ld e,(hl)               ; chargement (&15)
        inc hl
        ld d,(hl)
        inc hl
        inc hl
        ld c,(hl)               ; longueur (&18)
        inc hl
        ld b,(hl)
        pop hl
        scf
        ret

; HL = nom, B = longueur -> pat (8 + 3 caractères, espaces) ; Z et extension BIN si aucune
parse:  ld de,pat
        ld c,11
.esp:   ld a,32
        ld (de),a
        inc de
        dec c
        jr nz,.esp
        ld de,pat
        ld c,8
.nom:   ld a,b
        or a
        jr z,.bin
        ld a,(hl)
        inc hl
        dec b
        cp 46                   ; point
        jr z,.ext
        call .put
        jr .nom
.ext:   ld de,pat+8
        ld c,3
.e:     ld a,b
        or a
        jr z,.fin
        ld a,(hl)
        inc hl
        dec b
        call .put
        jr .e
.fin:   or 1                    ; NZ, NC
        ret
.bin:   ld hl,m_bin
        ld de,pat+8
        ld bc,3
        ldir
        xor a                   ; Z, NC
        ret
.put:   inc c
        dec c
        ret z                   ; plus de place
        ld (de),a
        inc de
        dec c
        ret

; cherche dans le répertoire l'entrée de pat (? = joker) pour la tranche A du fichier :
; C si trouvée, pat prend le nom exact et blocs ses 16 numéros de bloc
find_ext:
        ld (voulu),a
        ld hl,0
.sec:   push hl
        call read_sec
        pop hl
        ret nc
        push hl
        ld hl,(bufp)
        ld b,16
.ent:   push bc
        push hl
        call match
        pop hl
        pop bc
        jr z,.trouve
        ld de,32
        add hl,de
        djnz .ent
        pop hl
        inc hl
        ld a,l
        cp 4
        jr c,.sec
        or a
        ret
.trouve: pop de
        inc hl
        ld de,pat
        ld b,11
.nom:   ld a,(hl)
        and &7F
        ld (de),a
        inc hl
        inc de
        djnz .nom
        ld de,4
        add hl,de
        ld de,blocs
        ld bc,16
        ldir
        scf
        ret

; entrée de répertoire HL : Z si utilisateur 0, nom conforme à pat et tranche voulue
match:  ld a,(hl)
        or a
        ret nz
        ld de,pat
        ld b,11
.c:     inc hl
        ld a,(de)
        cp 63
        jr z,.s
        ld c,a
        ld a,(hl)
        and &7F
        cp c
        ret nz
.s:     inc de
        djnz .c
        inc hl
        ld a,(voulu)
        cp (hl)
        ret

; copie BC octets du fichier ouvert (après l'en-tête) en HL -> C si tout est lu
load_data:
        ld (dest),hl
        ld (reste),bc
        xor a
        ld (fsec),a
.suite: ld hl,(reste)
        ld a,h
        or l
        scf
        ret z
        ld a,(fsec)             ; 32 secteurs par entrée de répertoire
        and 31
        jr nz,.bloc
        ld a,(fsec)
        rlca
        rlca
        rlca
        and 7
        call find_ext
        ret nc
.bloc:  ld a,(fsec)             ; bloc (fsec / 2) mod 16, secteur 2 * bloc + fsec mod 2
        rra
        and 15
        ld e,a
        ld d,0
        ld hl,blocs
        add hl,de
        ld l,(hl)
        ld h,0
        add hl,hl
        ld a,(fsec)
        and 1
        or l
        ld l,a
        call read_sec
        ret nc
        ld hl,(bufp)
        ld bc,512
        ld a,(fsec)
        or a
        jr nz,.copie
        ld bc,128               ; premier secteur : après l'en-tête
        add hl,bc
        ld bc,384
.copie: push hl
        ld hl,(reste)
        or a
        sbc hl,bc
        jr nc,.assez
        ld bc,(reste)
        ld hl,0
.assez: ld (reste),hl
        pop hl
        ld de,(dest)
        ldir
        ld (dest),de
        ld hl,fsec
        inc (hl)
        jr .suite

; lit le secteur logique HL (piste HL / 9, secteur &C1 + HL mod 9) en (bufp) -> C si lu
read_sec:
        ld d,0
.div:   ld a,h
        or a
        jr nz,.moins
        ld a,l
        cp 9
        jr c,.ok
.moins: ld bc,-9
        add hl,bc
        inc d
        jr .div
.ok:    add a,&C1
        ld e,a                  ; d = piste, e = secteur
        ld a,&0F                ; Seek
        call fdc_put
        xor a
        call fdc_put
        ld a,d
        call fdc_put
        call fdc_sense
        ld a,&46                ; Read Data (MFM) : lecteur 0, C, H, R, N, EOT, GPL, DTL
        call fdc_put
        xor a
        call fdc_put
        ld a,d
        call fdc_put
        xor a
        call fdc_put
        ld a,e
        call fdc_put
        ld a,2
        call fdc_put
        ld a,e
        call fdc_put
        ld a,&2A
        call fdc_put
        ld a,&FF
        call fdc_put
        ld hl,(bufp)
        ld de,512
        ld bc,&FB7E
.x:     in a,(c)
        add a,a
        jr nc,.x                ; RQM
        and &40
        jr z,.res               ; fin de l'exécution
        inc c
        in a,(c)
        ld (hl),a
        inc hl
        dec c
        dec de
        ld a,d
        or e
        jr nz,.x
.res:   call fdc_res
        ld a,(resultat)         ; non prêt (ST0), ou erreur autre que fin de cylindre (ST1)
        and 8
        ld b,a
        ld a,(resultat+1)
        and &7F
        or b
        ret nz
        scf
        ret

; envoie A au FDC
fdc_put:
        push bc
        push af
        ld bc,&FB7E
.w:     in a,(c)
        add a,a
        jr nc,.w
        pop af
        inc c
        out (c),a
        pop bc
        ret

; lit la phase de résultat dans resultat
fdc_res:
        ld hl,resultat
        ld bc,&FB7E
.w:     in a,(c)
        add a,a
        jr nc,.w
        add a,a
        ret nc                  ; DIO = 0 : fini
        inc c
        in a,(c)
        ld (hl),a
        inc hl
        dec c
        jr .w

; Sense Interrupt Status jusqu'à la fin du Seek / Recalibrate
fdc_sense:
        ld a,8
        call fdc_put
        call fdc_res
        ld a,(resultat)
        and &20
        jr z,fdc_sense
        ret

; RUN" : charge le fichier ouvert (HL = en-tête, DE = chargement, BC = longueur), coupe les
; ROM et saute à son adresse d'exécution (&1A), interruptions permises ; revient sur erreur
run_file:
        di
        push bc
        ld bc,&1A
        add hl,bc
        ld a,(hl)
        inc hl
        ld h,(hl)
        ld l,a
        ld (exec),hl
        pop bc
        ex de,hl
        call load_data
        ret nc
        ld bc,&7F8D
        out (c),c
        ld hl,(exec)
        ei
        jp (hl)

; CAS IN OPEN : B = longueur du nom, HL = nom, DE = tampon de 2 Ko
cas_open:
        ld (bufp),de
        jp open

; CAS IN DIRECT : HL = destination -> C si le fichier ouvert est lu
cas_direct:
        push hl
        ld hl,(bufp)
        inc h
        inc h
        ld bc,&18
        add hl,bc
        ld c,(hl)
        inc hl
        ld b,(hl)
        pop hl
        jp load_data

; CAS IN CLOSE
cas_close:
        scf
        ret

m_bin:  db "BIN"
bufp:   dw 0
pat:    defs 11,0
voulu:  db 0
blocs:  defs 16,0
resultat: defs 8,0
dest:   dw 0
reste:  dw 0
fsec:   db 0
exec:   dw 0
        assert $ <= &BC77

        org &BC77               ; vecteurs (les autres n'existent pas ici)
        jp cas_open             ; &BC77 CAS IN OPEN
        jp cas_close            ; &BC7A CAS IN CLOSE
        jp cas_close            ; &BC7D CAS IN ABANDON
        or a                    ; &BC80 CAS IN CHAR : absent (échec)
        ret
        nop
        jp cas_direct           ; &BC83 CAS IN DIRECT

rbuf:   defs 640,0              ; tampon de RUN" : secteur puis en-tête ; la pile est au-dessus
