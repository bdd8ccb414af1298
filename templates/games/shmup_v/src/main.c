/*
 * {{NAME}} : shoot'em up vertical ({{TARGET}})
 * Le niveau (assets/scenes/niveau1.scn) defile vers le haut, du bas de la carte ;
 * le vaisseau suit le joystick 1 et tire avec le feu 1 ; les ennemis de la scene
 * arrivent quand le defilement les atteint (gdk_update) ; un tir qui touche un
 * ennemi le detruit. En haut de la carte, ou apres 3 chocs, le niveau recommence.
 */
#include "gdk.h"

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
    gdk_load(SCN_NIVEAU1, images);  /* shmup_v : la camera part du bas de la carte */
    vaisseau_x = 304;
    vaisseau_y = 168;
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
        t->x = vaisseau_x + 14;
        t->y = gdk_cam_y + vaisseau_y - 8;
        t->dx = 0;
        t->dy = -6;
        gx_spr_set(n, F_TIR);
        cadence = 8;
        return;
    }
}

void main(void)
{
    uint8_t joy, n, k;

    niveau();
    for (;;) {
        gx_wait_frame();
        gdk_scroll(0, -1);              /* une rangee de 8 lignes toutes les 8 images */
        temps++;
        if (gdk_cam_y == 0 && temps == 0) niveau();    /* haut de la carte : on recommence */
        /* le vaisseau suit le joystick */
        joy = gx_joy();
        if ((joy & GX_LEFT) && vaisseau_x > 0) vaisseau_x -= 4;
        if ((joy & GX_RIGHT) && vaisseau_x < X_MAX) vaisseau_x += 4;
        if ((joy & GX_UP) && vaisseau_y > 0) vaisseau_y -= 2;
        if ((joy & GX_DOWN) && vaisseau_y < Y_MAX) vaisseau_y += 2;
        if (cadence) cadence--;
        else if (joy & GX_FIRE1) tir();
        gdk_actors[0].x = vaisseau_x;
        gdk_actors[0].y = gdk_cam_y + vaisseau_y;
        /* les ennemis descendent, tout droit ou en vague */
        for (n = GDK_FIRST; n < GDK_ACTORS; n++) {
            gdk_actor *e = &gdk_actors[n];
            if (e->kind != K_ENNEMI) continue;
            e->dy = e->obj->p[P_ENNEMI_VITESSE];
            if (e->obj->p[P_ENNEMI_TRAJET] == ENNEMI_TRAJET_VAGUE)
                e->dx = ((temps + n * 8) & 32) ? 4 : -4;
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
