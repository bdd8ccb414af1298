/*
 * {{NAME}} : shoot'em up horizontal ({{TARGET}})
 * Le niveau (assets/scenes/niveau1.scn) defile vers la droite ; le vaisseau suit
 * le joystick 1 et tire avec le feu 1 ; les ennemis de la scene arrivent quand le
 * defilement les atteint (gdk_update) ; un tir qui touche un ennemi le detruit.
 * A la fin de la carte, ou apres 3 chocs, le niveau recommence.
 */
#include "gdk.h"

#define VITESSE 4       /* defilement : pixels du mode 2 par image */
#define X_MAX 600       /* 640 - 40 : sprite de 16 pixels zoome x2 en largeur */
#define Y_MAX 184       /* 200 - 16 */
#define JOUEUR 0x80     /* types d'acteurs du jeu (les objets de la scene sont K_nom) */
#define TIR 0x81

/* image de chaque type d'objet de objets.txt, par K_nom */
const uint8_t images[] = {GDK_NONE, F_ENNEMI};

int16_t vaisseau_x, vaisseau_y;     /* position du vaisseau a l'ecran */
uint8_t score, chocs, cadence, temps;

static void niveau(void)
{
    gdk_load(SCN_NIVEAU1, images);
    vaisseau_x = 32;
    vaisseau_y = 92;
    chocs = 0;
    gdk_actors[0].kind = JOUEUR;    /* acteur 0 : le vaisseau */
    gx_spr_set(0, F_VAISSEAU);
}

static void tir(void)
{
    uint8_t n;
    for (n = 1; n < GDK_FIRST; n++) {   /* acteurs 1-3 : les tirs */
        gdk_actor *t = &gdk_actors[n];
        if (t->kind) continue;
        t->kind = TIR;
        t->x = gdk_cam_x + vaisseau_x + 24;
        t->y = vaisseau_y + 6;
        t->dx = VITESSE + 12;
        t->dy = 0;
        gx_spr_set(n, F_TIR);
        cadence = 8;
        return;
    }
}

void main(void)
{
    uint8_t joy, n, k;
    int16_t avant;

    niveau();
    for (;;) {
        gx_wait_frame();
        avant = gdk_cam_x;
        gdk_scroll(VITESSE, 0);
        if (gdk_cam_x == avant) niveau();      /* fin de la carte */
        temps++;
        /* le vaisseau suit le joystick */
        joy = gx_joy();
        if ((joy & GX_LEFT) && vaisseau_x > 0) vaisseau_x -= 4;
        if ((joy & GX_RIGHT) && vaisseau_x < X_MAX) vaisseau_x += 4;
        if ((joy & GX_UP) && vaisseau_y > 0) vaisseau_y -= 2;
        if ((joy & GX_DOWN) && vaisseau_y < Y_MAX) vaisseau_y += 2;
        if (cadence) cadence--;
        else if (joy & GX_FIRE1) tir();
        gdk_actors[0].x = gdk_cam_x + vaisseau_x;
        gdk_actors[0].y = vaisseau_y;
        /* les ennemis vont vers la gauche, tout droit ou en vague */
        for (n = GDK_FIRST; n < GDK_ACTORS; n++) {
            gdk_actor *e = &gdk_actors[n];
            if (e->kind != K_ENNEMI) continue;
            e->dx = -e->obj->p[P_ENNEMI_VITESSE];
            if (e->obj->p[P_ENNEMI_TRAJET] == ENNEMI_TRAJET_VAGUE)
                e->dy = ((temps + n * 8) & 32) ? 2 : -2;
        }
        gdk_update();
        /* un tir qui touche un ennemi le detruit */
        for (n = 1; n < GDK_FIRST; n++) {
            if (gdk_actors[n].kind != TIR) continue;
            k = gdk_collide(n);
            if (k != GDK_NONE) {
                gdk_free(k);
                gdk_free(n);
                score++;
            }
        }
        /* un ennemi qui touche le vaisseau disparait ; au 3e choc, on recommence */
        k = gdk_collide(0);
        if (k != GDK_NONE) {
            gdk_free(k);
            if (++chocs == 3) niveau();
        }
    }
}
