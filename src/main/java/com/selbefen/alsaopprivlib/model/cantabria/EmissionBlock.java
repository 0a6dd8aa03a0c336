package com.selbefen.alsaopprivlib.model.cantabria;

import com.selbefen.alsaopprivlib.common.CantabriaUtils;
import com.selbefen.alsaopprivlib.common.CardState;
import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.exception.CheckBlockException;

/**
 * Emission block (sector 1, block 4). Its two low bits hold the card's activation flag.
 */
public class EmissionBlock extends CommonBlock {

	private CardState activationFlag;

	/**
	 * Any failure, such as a null block, becomes CheckBlockException(43).
	 */
	public EmissionBlock(byte[] blockData) throws CheckBlockException {
		try {
			// Kept as given, not copied; changes to the caller's array show here.
			this.blockData = blockData;
			// Bits 0 and 1, read low-order first. A null or empty block fails here and becomes
			// error 43.
			activationFlag = CardState.getCardState(CantabriaUtils.getReverseBitSeqAsInt(blockData, 0, 2));
		} catch (Exception e) {
			throw new CheckBlockException(Errors.ERR_INCONSISTENT_DATA);
		}
	}

	public CardState getActivationFlag() {
		return activationFlag;
	}
}
