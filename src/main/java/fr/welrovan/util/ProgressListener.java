package fr.welrovan.util;

/**
 * Rappel de progression pour les tâches longues (téléchargement, installation…).
 * Peut être appelé depuis des threads de travail.
 */
@FunctionalInterface
public interface ProgressListener {
    /**
     * @param stage étape lisible (ex. « Téléchargement des bibliothèques »)
     * @param fraction progression de 0 à 1, ou {@code -1} si indéterminée
     */
    void update(String stage, double fraction);
}
