/*
 * {{NAME}} : programme principal en C ({{TARGET}})
 * Un vaisseau mene par le joystick 1, un ennemi qui va et vient, une musique
 * jouee par le DMA. Appele par src/main.asm une fois la machine prete.
 */
#include "gx.h"

#define X_MAX 152       /* x / 4 : (640 - 32) / 4, sprite de 16 pixels zoome x2 */
#define Y_MAX 184       /* 200 - 16 */
#define ENNEMI_Y 40

uint8_t vaisseau_x, vaisseau_y, ennemi_x;
int8_t ennemi_dx;

void main(void)
{
    uint8_t joy;

    gx_text("{{NAME_UPPER}}", 1, 1, 3);
    gx_spr_set(0, F_VAISSEAU);
    gx_spr_set(1, F_ENNEMI);
    vaisseau_x = X_MAX / 2;
    vaisseau_y = 168;           /* en bas de l'ecran */
    ennemi_dx = 1;
    GX_SOUND(MUSIQUE);
    for (;;) {
        gx_wait_frame();
        /* le vaisseau suit le joystick */
        joy = gx_joy();
        if ((joy & GX_LEFT) && vaisseau_x > 0) vaisseau_x--;
        if ((joy & GX_RIGHT) && vaisseau_x < X_MAX) vaisseau_x++;
        if ((joy & GX_UP) && vaisseau_y >= 2) vaisseau_y -= 2;
        if ((joy & GX_DOWN) && vaisseau_y <= Y_MAX - 2) vaisseau_y += 2;
        /* l'ennemi va et vient */
        ennemi_x += ennemi_dx;
        if (ennemi_x == 0 || ennemi_x >= X_MAX) ennemi_dx = -ennemi_dx;
        /* sprites materiels : x * 4 en pixels du mode 2 */
        gx_sprite(0, vaisseau_x * 4, vaisseau_y);
        gx_sprite(1, ennemi_x * 4, ENNEMI_Y);
    }
}
