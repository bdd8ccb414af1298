package fr.lansavel.gen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Règles du compilateur son sur lesquelles repose la construction. */
class SoundCompilerTest {

    private static List<Integer> words(String src) {
        SoundCompiler.Result r = SoundCompiler.compile(src);
        assertEquals(List.of(), r.errors);
        return r.words;
    }

    @Test
    void noteVolumeEtDurees() {
        // A4 = 440 Hz : periode 142 sur les registres 0/1, volume 12 puis relâche à 2/3 de 42
        List<Integer> w = words("duree 42\nrelache A 8\nA : A4");
        assertEquals(List.of(SoundCompiler.load(0, 142), SoundCompiler.load(1, 0), SoundCompiler.load(8, 12),
                SoundCompiler.pause(28), SoundCompiler.load(8, 8), SoundCompiler.pause(14),
                SoundCompiler.load(8, 0), SoundCompiler.STOP, SoundCompiler.STOP, SoundCompiler.STOP), w);
        // *2 double la durée, /2 la divise ; !8 fixe le volume en hexadécimal
        assertTrue(words("relache A 0\nA : A4*2").contains(SoundCompiler.pause(84)));
        assertTrue(words("relache A 0\nA : A4/2").contains(SoundCompiler.pause(21)));
        assertTrue(words("A : A4!8").contains(SoundCompiler.load(8, 8)));
    }

    @Test
    void boucleEtRegistresInchanges() {
        List<Integer> w = words("boucle\nrelache A 0\nA : C4 C4 . -");
        assertEquals(SoundCompiler.repeat(0xFFF), w.get(0));
        assertEquals(SoundCompiler.LOOP, w.get(w.size() - 4));
        // la deuxième note identique n'envoie aucun registre : une seule période
        assertEquals(1, w.stream().filter(x -> x == SoundCompiler.load(0, SoundCompiler.period("C4") & 0xFF)).count());
        assertTrue(w.contains(SoundCompiler.load(8, 0)));
    }

    @Test
    void erreurs() {
        SoundCompiler.Result r = SoundCompiler.compile("vitesse 5\nA : H4 C4\nfoo 3");
        assertEquals(5, r.speed);
        assertEquals(2, r.errors.size());
        assertTrue(r.errors.contains("ligne 3 : mot inconnu 'foo'"), r.errors.toString());
        assertTrue(r.errors.contains("note inconnue : H4"), r.errors.toString());
        // la note fautive ne décale pas la suite : C4 est bien jouée
        assertTrue(r.words.contains(SoundCompiler.load(0, SoundCompiler.period("C4") & 0xFF)));
        // registres bruts seulement, recopiés tels quels
        assertEquals(List.of(SoundCompiler.load(7, 0x1C), SoundCompiler.pause(3), SoundCompiler.STOP,
                SoundCompiler.STOP, SoundCompiler.STOP), words("load 7 28\npause 3"));
        // avec des voies, les registres bruts passent aussi, en tête de table
        assertEquals(List.of(SoundCompiler.load(2, 200), SoundCompiler.load(3, 0)),
                words("tone B 200\nA : C4").subList(0, 2));
        // une durée fautive ou sans note est une erreur de plus, pas une exception
        r = SoundCompiler.compile("A : C4*x C4/0 *2 E4");
        assertEquals(List.of("duree invalide : C4*x", "duree invalide : C4/0", "note manquante"), r.errors);
        assertTrue(r.words.contains(SoundCompiler.load(0, SoundCompiler.period("E4") & 0xFF)));
    }
}
