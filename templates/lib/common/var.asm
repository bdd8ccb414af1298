;=============================================================================
; var.asm - variables du programme (GX Studio)
; Le programme principal fixe STACK_TOP (sommet de la pile) et VPTR (premiere
; adresse libre pour les variables) avant d'inclure ce fichier. Chaque VAR
; reserve sa place a VPTR et avance VPTR : a la fin, VPTR est la fin des
; variables, sous la pile (le garde-fou du debogueur lit ces deux symboles).
;=============================================================================

; VAR nom,taille : reserve taille octets a VPTR ; nom = adresse de la variable
        macro VAR nom,taille
{nom} equ VPTR
VPTR = VPTR+{taille}
        mend
