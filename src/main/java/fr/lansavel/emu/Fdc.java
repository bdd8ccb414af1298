/*
 * Le contrôleur de disquette uPD765 du CPC. (Squelette en cours d'écriture.)
 */
package fr.lansavel.emu;

final class Fdc {
    final Disk driveA = new Disk();
}
