package com.fenlerix.reversi.model;

public enum CellStatus {
	Empty, Black, White
}
