/*
 * {{NAME}} : jeu de plateau ({{TARGET}})
 * Le plateau (assets/scenes/plateau1.scn) est dessine une fois (ecran fixe) et ses
 * pions sont poses sur leurs cases. Le curseur avance d'une case a chaque poussee
 * du joystick 1.
 */
#include "gdk.h"

#define PLATEAU_X 192   /* coin haut gauche de la case 0,0 (colonne de tuiles 6, rangee 4) */
#define PLATEAU_Y 32
#define CASE_L 32       /* une case : une tuile de large (32 pixels du mode 2), deux de haut */
#define CASE_H 16
#define CASES 8         /* 8 x 8 cases */
#define CURSEUR 0x80    /* type de l'acteur 0 (les pions de la scene sont K_nom) */

/* image de chaque type d'objet de objets.txt, par K_nom */
const uint8_t images[] = {GDK_NONE, F_BLANC, F_NOIR};

uint8_t curseur_x, curseur_y;   /* case du curseur */

void main(void)
{
    uint8_t joy, avant = 0, n;

    gdk_load(SCN_PLATEAU1, images);
    gdk_actors[0].kind = CURSEUR;
    gx_spr_set(0, F_CURSEUR);
    for (;;) {
        gx_wait_frame();
        joy = gx_joy();
        n = joy & ~avant;                   /* commandes qui viennent d'etre poussees */
        avant = joy;
        if ((n & GX_LEFT) && curseur_x > 0) curseur_x--;
        if ((n & GX_RIGHT) && curseur_x < CASES - 1) curseur_x++;
        if ((n & GX_UP) && curseur_y > 0) curseur_y--;
        if ((n & GX_DOWN) && curseur_y < CASES - 1) curseur_y++;
        gdk_actors[0].x = PLATEAU_X + curseur_x * CASE_L;
        gdk_actors[0].y = PLATEAU_Y + curseur_y * CASE_H;
        gdk_update();
    }
}
