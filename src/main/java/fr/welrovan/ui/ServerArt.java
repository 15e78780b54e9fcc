package fr.welrovan.ui;

import java.awt.Graphics2D;

/** Анимированный фон сервера; каждая реализация — отдельная тема. */
public interface ServerArt {
    /** Нарисовать тему с левым верхним углом в ({@code x}, {@code y}). */
    void paint(Graphics2D g, float x, float y);
}
