/*
 * {{NAME}} : jeu de plates-formes ({{TARGET}})
 * Le niveau (assets/scenes/niveau1.scn) : le joueur part de l'objet "joueur" de la
 * scene, marche a gauche et a droite (joystick 1) sur les tuiles solides de la
 * carte (bit 0 des attributs), tombe quand rien ne le porte et saute avec le feu 1.
 * La vue suit le joueur dans les 8 directions (gdk_scroll8) ; les pieces de la
 * scene apparaissent quand elles entrent dans l'ecran et se ramassent en les touchant.
 */
#include "gdk.h"

#define JOUEUR 0x80     /* type de l'acteur 0 (les objets de la scene sont K_nom) */
#define SAUT (-8)       /* vitesse au depart d'un saut (lignes par image) */
#define CHUTE 6         /* vitesse de chute la plus grande */

/* image de chaque type d'objet de objets.txt, par K_nom : le depart du joueur n'est pas un acteur */
const uint8_t images[] = {GDK_NONE, GDK_NONE, F_PIECE};

int16_t joueur_x, joueur_y;     /* coin haut gauche du joueur dans la scene (32 x 16) */
int8_t vitesse_y;               /* lignes par image, vers le bas si > 0 */
uint8_t au_sol, score;

/* 1 si une tuile solide touche la ligne y entre les colonnes x+4 et x+27 du joueur */
static uint8_t solide(int16_t x, int16_t y)
{
    return (gdk_tile_at(x + 4, y) | gdk_tile_at(x + 27, y)) & 1;
}

/* 1 si le joueur en x, y touche une tuile solide par un de ses cotes (lignes y a y+15) */
static uint8_t bloque(int16_t x, int16_t y)
{
    return solide(x, y) | solide(x, y + 8) | solide(x, y + 15);
}

static void niveau(void)
{
    uint8_t i;
    gdk_load(SCN_NIVEAU1, images);
    for (i = 0; i < gdk_scn->nobj; i++)     /* depart : l'objet joueur de la scene */
        if (gdk_scn->objs[i].kind == K_JOUEUR) {
            joueur_x = gdk_scn->objs[i].x;
            joueur_y = gdk_scn->objs[i].y;
        }
    vitesse_y = 0;
    gdk_actors[0].kind = JOUEUR;
    gx_spr_set(0, F_JOUEUR);
}

void main(void)
{
    uint8_t joy, k;
    int8_t dx;
    int16_t d;

    niveau();
    for (;;) {
        gx_wait_frame();
        /* la vue suit le joueur (au centre de l'ecran), 8 pixels par image au plus */
        d = joueur_x - 304 - gdk_cam_x;
        if (d > 8) d = 8;
        if (d < -8) d = -8;
        dx = d;
        d = joueur_y - 92 - gdk_cam_y;
        gdk_scroll(dx, d >= 8 ? 8 : d <= -8 ? -8 : 0);
        joy = gx_joy();
        /* marche */
        if ((joy & GX_LEFT) && !bloque(joueur_x - 4, joueur_y)) joueur_x -= 4;
        if ((joy & GX_RIGHT) && !bloque(joueur_x + 4, joueur_y)) joueur_x += 4;
        /* saut, puis gravite */
        if (au_sol && (joy & GX_FIRE1)) vitesse_y = SAUT;
        if (vitesse_y < CHUTE) vitesse_y++;
        joueur_y += vitesse_y;
        if (vitesse_y > 0 && solide(joueur_x, joueur_y + 15)) {
            joueur_y = ((joueur_y + 15) & ~7) - 16;     /* pose sur la tuile */
            vitesse_y = 0;
        } else if (vitesse_y < 0 && solide(joueur_x, joueur_y)) {
            joueur_y = (joueur_y | 7) + 1;              /* tete sous la tuile */
            vitesse_y = 0;
        }
        au_sol = solide(joueur_x, joueur_y + 16);
        if (au_sol) vitesse_y = 0;
        gdk_actors[0].x = joueur_x;
        gdk_actors[0].y = joueur_y;
        gdk_update();
        /* une piece touchee est ramassee */
        k = gdk_collide(0);
        if (k != GDK_NONE) {
            score += gdk_actors[k].obj->p[P_PIECE_VALEUR];
            gdk_free(k);
        }
    }
}
