/*
 * gx.h - bibliotheque C de GX Studio (SDCC 4.2)
 * Chaque fonction appelle une routine assembleur de lib/ par la glue lib/c/gx.asm,
 * incluse par src/main.asm. gen.h (construit depuis assets/) donne les noms des
 * ressources (F_nom, NOM_OFS/_SPEED/_CH...) et config.h la cible (ASIC = CPC+/GX4000).
 */
#ifndef GX_H
#define GX_H

#include <stdint.h>
#include "gen.h"

/* commandes renvoyees par gx_joy (1 = appuye) */
#define GX_UP 1         /* haut */
#define GX_DOWN 2       /* bas */
#define GX_LEFT 4       /* gauche */
#define GX_RIGHT 8      /* droite */
#define GX_FIRE1 16     /* feu 1 (COPY au clavier) */
#define GX_FIRE2 32     /* feu 2 */

/* Attend l'image suivante (sur CPC, redessine ensuite les sprites logiciels). */
void gx_wait_frame(void);
/* Lit le joystick 1 (et les fleches du clavier sur CPC) : bits GX_UP... */
uint8_t gx_joy(void);
/* Ecrit un texte (majuscules, 0 final) a la colonne col, rangee row (0-24), encre ink. */
void gx_text(const char *s, uint8_t col, uint8_t row, uint8_t ink);

#if ASIC
/* Image F_nom dans le sprite materiel n (0-15), zoom x2 en largeur. */
void gx_spr_set(uint8_t n, uint8_t image);
/* Place le sprite materiel n : x en pixels (0-639), y en lignes (0-199). */
void gx_sprite(uint8_t n, int16_t x, int16_t y);
#else
#define GX_HIDE 0xFF    /* image d'un sprite logiciel cache */
/* Image F_nom (ou GX_HIDE) du sprite logiciel n (0-3), montree au prochain gx_sprite. */
void gx_spr_set(uint8_t n, uint8_t image);
/* Place le sprite logiciel n : x en octets (0-79), y en lignes (0-199) ; dessine par gx_wait_frame. */
void gx_sprite(uint8_t n, int16_t x, int16_t y);
#endif

/* Joue un son (NOM_OFS, NOM_SPEED, NOM_CH de gen.h). */
void gx_sound(uint16_t ofs, uint8_t speed, uint8_t ch);
/* Joue le son genere nom (assets/sons/nom.snd). */
#define GX_SOUND(nom) gx_sound(nom##_OFS, nom##_SPEED, nom##_CH)

#endif
