package com.fenlerix.reversi.model;

/**
 * The state of one cell of the Reversi board: no stone, a black stone or a white stone.
 */
public enum CellStatus {
	Empty, Black, White
}
