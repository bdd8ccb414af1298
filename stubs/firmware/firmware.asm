; Firmware de REMPLACEMENT (stand-in) : ce n'est pas la ROM d'Amstrad, introuvable ici.
; Il fait juste ce que GX Studio attend d'un CPC 464/664/6128 : initialiser la machine, lire une
; ligne au clavier, et sur RUN"NOM charger NOM depuis la disquette du lecteur A puis y sauter ;
; il sert aussi CAS IN OPEN / DIRECT / CLOSE (&BC77, &BC83, &BC7A) au programme lancé.
; Assemblé par stubs/rasm pendant le build Maven (generate-resources), dans le dossier des
; ressources de fr.lansavel.emu : cpc464/664/6128.rom (32 Ko : système puis BASIC, une seule image
; système pour les trois) et amsdos.rom (16 Ko). Le BASIC et AMSDOS ne sont que des blocs vides.
;
; Mémoire : la ROM basse (en &0000) se recopie en RAM &8000-&BFFF et tout tourne là, assemblé à
; son adresse de RAM. Après RUN", seule reste utile la partie résidente &B900-&BFFF (disque,
; appels CAS, pile) plus la routine d'interruption en &0038 : le programme vit en dessous de &B900.

PILE    equ &C000

        org &8000               ; = &0000 de la ROM basse au démarrage
        di
        ld hl,0
        ld de,&8000
        ld bc,&4000
        ldir                    ; ROM basse -> RAM &8000-&BFFF
        jp boot

boot:   ld sp,PILE
        ld bc,&7F8D             ; mode 1, ROM basse et haute coupées
        out (c),c
        ld bc,&7FC0             ; RAM de base
        out (c),c
        ld bc,&F782             ; PPI : A en sortie, B en entrée, C en sortie
        out (c),c
        ld hl,crtc_regs         ; CRTC : écran standard 50 Hz
        ld e,0
.crtc:  ld bc,&BC00
        out (c),e
        ld a,(hl)
        inc b
        out (c),a
        inc hl
        inc e
        ld a,e
        cp 14
        jr nz,.crtc
        ld hl,encres            ; encres des crayons 0 à 3
        ld e,0
.encre: ld bc,&7F00
        out (c),e
        ld a,(hl)
        out (c),a
        inc hl
        inc e
        ld a,e
        cp 4
        jr nz,.encre
        ld c,&10                ; bordure
        out (c),c
        ld c,&44
        out (c),c
        ld hl,&C9FB             ; &0038 : ei / ret
        ld (&0038),hl
        im 1
        call cls
        ld hl,m_titre
        call ecrit

; invite : lit une ligne ; RETURN exécute RUN"NOM
invite: ei
        ld hl,m_pret
        call ecrit
        xor a
        ld (llen),a
.cle:   call vbl
        call scan
        or a
        jr z,.cle
        cp 13
        jr z,.entree
        cp 8
        jr z,.eff
        ld c,a
        ld a,(llen)
        cp 39
        jr nc,.cle
        ld e,a
        ld d,0
        ld hl,ligne
        add hl,de
        ld (hl),c
        inc a
        ld (llen),a
        ld a,c
        call putc
        jr .cle
.eff:   ld a,(llen)             ; DEL : efface le dernier caractère
        or a
        jr z,.cle
        dec a
        ld (llen),a
        ld hl,curx
        dec (hl)
        ld a,32
        call putc
        ld hl,curx
        dec (hl)
        jr .cle
.entree: call nl
        ld a,(llen)
        sub 4
        jr c,.autre
        ld c,a                  ; c = caractères après RUN"
        ld hl,ligne
        ld de,m_run
        ld b,4
.run:   ld a,(de)
        cp (hl)
        jr nz,.autre
        inc hl
        inc de
        djnz .run
        push hl                 ; nom : jusqu'au guillemet ou à la fin de la ligne
.lg:    ld a,b
        cp c
        jr z,.nom
        ld a,(hl)
        cp 34
        jr z,.nom
        inc hl
        inc b
        jr .lg
.nom:   pop hl                  ; hl = nom, b = longueur
        ld de,rbuf
        ld (bufp),de
        call open
        call c,run_file         ; ne revient qu'en cas d'erreur
        ld hl,m_absent
        call ecrit
        jp invite
.autre: ld hl,m_syntaxe
        call ecrit
        jp invite

; attend le début de la prochaine synchro verticale (PPI port B bit 0)
vbl:    ld b,&F5
.fin:   in a,(c)
        rra
        jr c,.fin
.deb:   in a,(c)
        rra
        jr nc,.deb
        ret

; clavier : lit les lignes 0 à 9 par le registre 14 du PSG -> A = code de la première touche
; nouvellement enfoncée (0 sinon) ; SHIFT + 2 donne le guillemet
scan:   ld bc,&F40E             ; registre 14 sur le port A
        out (c),c
        ld bc,&F6C0             ; sélection du registre
        out (c),c
        ld bc,&F600
        out (c),c
        ld bc,&F792             ; port A en entrée
        out (c),c
        ld hl,maint
        ld d,&40                ; lecture du PSG + numéro de ligne
.lig:   ld b,&F6
        out (c),d
        ld b,&F4
        in a,(c)
        cpl                     ; 1 = enfoncée
        ld (hl),a
        inc hl
        inc d
        ld a,d
        cp &4A
        jr nz,.lig
        ld bc,&F782             ; port A en sortie
        out (c),c
        ld bc,&F600
        out (c),c
        ld hl,maint             ; maint = nouvelles touches, avant = touches enfoncées
        ld de,avant
        ld b,10
.neuf:  ld a,(de)
        ld c,a
        ld a,(hl)
        ld (de),a
        ld a,c
        cpl
        and (hl)
        ld (hl),a
        inc hl
        inc de
        djnz .neuf
        ld hl,maint
        ld de,touches
        ld c,10
.ligne: ld a,(hl)
        ld b,8
.bit:   rra
        jr nc,.rien
        push af
        ld a,(de)
        or a
        jr nz,.code
        pop af
.rien:  inc de
        djnz .bit
        inc hl
        dec c
        jr nz,.ligne
        xor a
        ret
.code:  pop bc
        cp '2'
        ret nz
        ld a,(avant+2)          ; SHIFT : ligne 2, bit 5
        and &20
        ld a,'2'
        ret z
        ld a,34
        ret

; affiche la chaîne HL (terminée par 0, 13 = retour à la ligne)
ecrit:  ld a,(hl)
        or a
        ret z
        push hl
        call putc
        pop hl
        inc hl
        jr ecrit

; affiche le caractère A (32 à 90) en mode 1, crayon 1, avec font.bin
putc:   cp 13
        jr z,nl
        sub 32
        ret c
        cp 59
        ret nc
        ld l,a
        ld h,0
        add hl,hl
        add hl,hl
        add hl,hl
        ld de,police
        add hl,de
        ex de,hl                ; de = glyphe
        ld a,(cury)             ; hl = &C000 + 80 * ligne + 2 * colonne
        ld l,a
        ld h,0
        add hl,hl
        add hl,hl
        add hl,hl
        add hl,hl
        ld b,h
        ld c,l
        add hl,hl
        add hl,hl
        add hl,bc
        ld a,(curx)
        add a,a
        ld c,a
        ld b,&C0
        add hl,bc
        ld b,8
.l:     ld a,(de)               ; 4 pixels de gauche, puis 4 de droite
        and &F0
        ld (hl),a
        inc hl
        ld a,(de)
        rlca
        rlca
        rlca
        rlca
        and &F0
        ld (hl),a
        dec hl
        inc de
        ld a,h
        add a,8
        ld h,a
        djnz .l
        ld hl,curx
        inc (hl)
        ld a,(hl)
        cp 40
        ret nz
nl:     xor a
        ld (curx),a
        ld hl,cury
        inc (hl)
        ld a,(hl)
        cp 25
        ret nz
cls:    ld hl,&C000             ; écran plein : on l'efface et on repart en haut
        ld de,&C001
        ld bc,&3FFF
        ld (hl),0
        ldir
        xor a
        ld (curx),a
        ld (cury),a
        ret

crtc_regs: db 63,40,46,&8E,38,0,25,30,0,7,0,0,&30,0
encres: db &44,&4A,&53,&4C      ; bleu, jaune vif, cyan vif, rouge vif
; code de chaque touche de la matrice, ligne 0 à 9, colonne 0 à 7 (0 = ignorée)
touches: db 0,0,0,0,0,0,13,0
        db 0,0,0,0,0,0,0,0
        db 0,0,13,0,0,0,0,0
        db 0,45,64,80,59,58,47,46
        db "09OILKM",44
        db "87UYHJN "
        db "65RTGFBV"
        db "43EWSDCX"
        db "12",0,"Q",0,"A",0,"Z"
        db 0,0,0,0,0,0,0,8
m_titre: db "GX STUDIO - FIRMWARE DE REMPLACEMENT",13,13,0
m_pret: db "PRET",13,0
m_syntaxe: db "COMMANDE : RUN",34,"NOM",13,0
m_absent: db "FICHIER INTROUVABLE",13,0
m_run:  db "RUN",34
police: incbin "../../src/main/resources/fr/lansavel/font.bin"
curx:   db 0
cury:   db 0
llen:   db 0
ligne:  defs 40,0
avant:  defs 10,0
maint:  defs 10,0

        include "disque.asm"

        save "cpc464.rom",&8000,&8000
        save "cpc664.rom",&8000,&8000
        save "cpc6128.rom",&8000,&8000
        save "amsdos.rom",&C000,&4000
