/*
 * gdk.h - kit des modeles de jeux de GX Studio (CPC+ / GX4000, mode 0, SDCC 4.2)
 * Une scene de l'editeur de scenes (SCN_nom de gen.h, assets/scenes/nom.scn) :
 * sa carte de tuiles est dessinee a l'ecran et defile (lib/gdk/gdk_hscroll.asm,
 * gdk_scroll8.asm ou gdk_noscroll.asm selon le modele), ses objets deviennent des
 * acteurs (sprites materiels) quand ils entrent dans l'ecran.
 * Coordonnees de la scene : x en pixels du mode 2 (640 par ecran), y en lignes
 * (200 par ecran), comme dans l'editeur et pour les sprites materiels.
 * Tuiles de la carte : 8x8 pixels du mode 0 (TILES_jeu_W = 4, TILES_jeu_H = 8) pour le
 * defilement ; l'ecran fixe (gdk_noscroll) prend toute taille, la carte tenant dans l'ecran.
 * Au plus 255 objets et 255 zones par scene, cartes de 255 x 255 tuiles au plus.
 * Joystick : gx_joy() de gx.h. Asm : lib/gdk/gdk.asm (routines _gdk_...).
 */
#ifndef GDK_H
#define GDK_H

#include "gx.h"

/* Objet de la scene (13 octets) : type K_nom, position, parametres p[P_NOM_PARAM]. */
typedef struct {
    uint8_t kind;
    int16_t x, y;
    int16_t p[4];
} gdk_obj;

/* Zone de la scene (17 octets) : type Z_nom, rectangle, parametres p[P_NOM_PARAM]. */
typedef struct {
    uint8_t kind;
    int16_t x, y, w, h;
    int16_t p[4];
} gdk_zone;

/* En-tete SCN_nom (18 octets) : type SCENE_..., nombres d'objets et de zones, carte, listes. */
typedef struct {
    uint8_t type, nobj, nzone;
    gx_map map;
    const gdk_obj *objs;
    const gdk_zone *zones;
} gdk_scene;

/* Acteur (16 octets) : l'acteur n est le sprite materiel n (0-15). kind = 0 : libre.
 * Le jeu cree les siens (0 a GDK_FIRST-1) : kind, x, y, dx, dy, puis gx_spr_set(n, F_nom). */
typedef struct {
    uint8_t kind;           /* K_nom (ou un type du jeu) ; 0 = acteur libre, sprite cache */
    uint8_t img;            /* image F_nom */
    int16_t x, y;           /* position dans la scene (coin haut gauche) */
    int8_t dx, dy;          /* deplacement par image, ajoute par gdk_update */
    const gdk_obj *obj;     /* objet de la scene qui l'a cree (0 sinon) */
    uint8_t data[6];        /* libre pour le jeu */
} gdk_actor;

#define GDK_ACTORS 16       /* acteurs (sprites materiels) */
#define GDK_FIRST 4         /* gdk_update cree les acteurs des objets dans 4-15 ; 0-3 sont au jeu */
#define GDK_NONE 0xFF       /* pas d'acteur / pas d'image */

extern gdk_actor gdk_actors[GDK_ACTORS];
extern const gdk_scene *gdk_scn;    /* scene en cours */
extern int16_t gdk_cam_x, gdk_cam_y; /* coin haut gauche de l'ecran dans la scene */

/* Charge la scene (SCN_nom) : acteurs liberes, camera en 0,0 (en bas de la carte pour
 * SCENE_SHMUP_V), carte dessinee. images[K_nom] = image F_nom des objets de ce type,
 * GDK_NONE pour ceux qui ne deviennent pas des acteurs (depart du joueur...). */
void gdk_load(const void *scene, const uint8_t *images);
/* Fait defiler la camera de dx (pixels mode 2), dy (lignes), dans les limites de la carte,
 * et dessine ce qui entre dans l'ecran. A appeler juste apres gx_wait_frame().
 * gdk_hscroll : dy ignore ; gdk_scroll8 : y par rangees de 8 lignes ; gdk_noscroll : rien. */
void gdk_scroll(int8_t dx, int8_t dy);
/* Une image : cree les acteurs des objets qui entrent dans l'ecran (une fois chacun),
 * deplace les acteurs de dx, dy, place leurs sprites ; libere ceux qui sortent de l'ecran. */
void gdk_update(void);
/* Libere l'acteur n et cache son sprite. */
void gdk_free(uint8_t n);
/* Premier acteur (GDK_FIRST-15) dont le sprite (32 x 16) touche celui de l'acteur n, ou GDK_NONE. */
uint8_t gdk_collide(uint8_t n);
/* Attributs (TFLAGS, bit 0 = solide) de la tuile au point x, y de la scene (0 hors de la carte). */
uint8_t gdk_tile_at(int16_t x, int16_t y);
/* Zone de la scene qui contient le point x, y, ou 0. */
const gdk_zone *gdk_zone_at(int16_t x, int16_t y);

#endif
