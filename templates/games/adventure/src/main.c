/*
 * {{NAME}} : jeu d'aventure ({{TARGET}})
 * Une salle par scene (assets/scenes/salle1.scn, salle2.scn), ecran fixe. Le
 * pointeur suit le joystick 1 ; le feu 1 dans une zone "porte" charge la salle de
 * son parametre destination (SCN_nom).
 */
#include "gdk.h"

#define X_MAX 608       /* 640 - 32 : sprite de 16 pixels zoome x2 en largeur */
#define Y_MAX 184       /* 200 - 16 */
#define POINTEUR 0x80   /* type de l'acteur 0 (les objets de la scene sont K_nom) */

/* image de chaque type d'objet de objets.txt, par K_nom */
const uint8_t images[] = {GDK_NONE, F_CLE};

int16_t pointeur_x = 304, pointeur_y = 100;    /* pointe du pointeur (son coin haut gauche) */

static void salle(const void *scene)
{
    gdk_load(scene, images);
    gdk_actors[0].kind = POINTEUR;
    gx_spr_set(0, F_POINTEUR);
}

void main(void)
{
    uint8_t joy, avant = 0;
    const gdk_zone *z;

    salle(SCN_SALLE1);
    for (;;) {
        gx_wait_frame();
        joy = gx_joy();
        if ((joy & GX_LEFT) && pointeur_x > 0) pointeur_x -= 4;
        if ((joy & GX_RIGHT) && pointeur_x < X_MAX) pointeur_x += 4;
        if ((joy & GX_UP) && pointeur_y > 0) pointeur_y -= 2;
        if ((joy & GX_DOWN) && pointeur_y < Y_MAX) pointeur_y += 2;
        gdk_actors[0].x = pointeur_x;
        gdk_actors[0].y = pointeur_y;
        gdk_update();
        if (joy & GX_FIRE1 & ~avant) {
            z = gdk_zone_at(pointeur_x, pointeur_y);
            if (z && z->kind == Z_PORTE && z->p[P_PORTE_DESTINATION])
                salle((const void *)z->p[P_PORTE_DESTINATION]);
        }
        avant = joy;
    }
}
