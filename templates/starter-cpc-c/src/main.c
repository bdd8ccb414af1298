/*
 * {{NAME}} : programme principal en C ({{TARGET}})
 * Un vaisseau mene par le joystick 1 (ou les fleches du clavier), un ennemi
 * qui va et vient, une musique jouee sous interruption. Appele par
 * src/main.asm une fois la machine prete.
 */
#include "gx.h"

#define ENNEMI_Y 60

uint8_t vaisseau_x, vaisseau_y, ennemi_x;
int8_t ennemi_dx;

void main(void)
{
    /* sprites logiciels : x en octets (2 pixels du mode 0), y en lignes */
    uint8_t x_max = 80 - spr_vaisseau[0], y_max = 200 - spr_vaisseau[1];
    uint8_t ennemi_max = 80 - spr_ennemi[0];
    uint8_t joy;

    gx_text("{{NAME_UPPER}}", 1, 1, 3);
    gx_spr_set(0, F_VAISSEAU);
    gx_spr_set(1, F_ENNEMI);
    vaisseau_x = 36;
    vaisseau_y = 150;
    ennemi_dx = 1;
    GX_SOUND(MUSIQUE);
    for (;;) {
        gx_wait_frame();
        /* le vaisseau suit le joystick */
        joy = gx_joy();
        if ((joy & GX_LEFT) && vaisseau_x > 0) vaisseau_x--;
        if ((joy & GX_RIGHT) && vaisseau_x < x_max) vaisseau_x++;
        if ((joy & GX_UP) && vaisseau_y >= 2) vaisseau_y -= 2;
        if ((joy & GX_DOWN) && vaisseau_y + 2 <= y_max) vaisseau_y += 2;
        /* l'ennemi va et vient */
        ennemi_x += ennemi_dx;
        if (ennemi_x == 0 || ennemi_x >= ennemi_max) ennemi_dx = -ennemi_dx;
        gx_sprite(0, vaisseau_x, vaisseau_y);
        gx_sprite(1, ennemi_x, ENNEMI_Y);
    }
}
