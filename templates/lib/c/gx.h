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

/* Dessine une image IMG_nom (IMG_nom_W octets de large, IMG_nom_H lignes) en x (octets), y (lignes). */
void gx_blit(const uint8_t *img, uint8_t w, uint8_t h, uint8_t x, uint8_t y);

/* Etat d'une animation (ANIM_nom de l'editeur d'animations). */
typedef uint8_t gx_anim[5];
/* Lance l'animation anim dans l'etat a ; rend sa premiere image (F_nom). */
uint8_t gx_anim_start(gx_anim a, const uint8_t *anim);
/* Avance l'animation d'une image (1/50 s) ; rend l'image a montrer (F_nom). */
uint8_t gx_anim_step(gx_anim a);

/* Carte de tuiles : MAP_nom_W, MAP_nom_H, TILES_jeu_W, TILES_jeu_H, 0, MAP_nom, TILES_jeu, TFLAGS_jeu. */
typedef struct {
    uint8_t w, h, tile_w, tile_h, zero;
    const uint8_t *map, *tiles, *flags;
} gx_map;
/* Dessine toute la carte, case 0,0 en x (octets), y (lignes). */
void gx_map_draw(const gx_map *m, uint8_t x, uint8_t y);
/* 1 si la tuile de la case col, row est solide (bit 0 de TFLAGS), sinon 0. */
uint8_t gx_tile_solid(const gx_map *m, uint8_t col, uint8_t row);

#if !ASIC
/* Montre une banque de RAM en &4000-&7FFF : IMG_nom_BANK, ou 0xC0 pour la RAM de base. */
void gx_bank_set(uint8_t cfg);
#endif
#if ASIC
/* Lance la table raster RASTER_nom : ses couleurs changent a ses lignes, a chaque image. */
void gx_raster_start(const uint8_t *table);
#endif

/* Joue un son (NOM_OFS, NOM_SPEED, NOM_CH de gen.h). */
void gx_sound(uint16_t ofs, uint8_t speed, uint8_t ch);
/* Joue le son genere nom (assets/sons/nom.snd). */
#define GX_SOUND(nom) gx_sound(nom##_OFS, nom##_SPEED, nom##_CH)

#endif
