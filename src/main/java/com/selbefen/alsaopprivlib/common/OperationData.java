/*
 * Plain data holder for one operation's values: operation and suboperation codes, transit and
 * wallet bytes for the card and for each of three contracts, per-contract ContractState flags, and
 * two int counters. It has no methods, so callers read and write the public fields directly.
 */
package com.selbefen.alsaopprivlib.common;

public class OperationData {

	public byte operation;
	public short suboperation;

	public byte transit;
	public byte wallet;

	public byte walletIncrease;
	public byte movement;

	public byte contract1Transit;
	public byte contract1Wallet;
	public byte contract2Transit;
	public byte contract2Wallet;
	public byte contract3Transit;
	public byte contract3Wallet;

	public byte specFlagCard;
	public ContractState specFlagContract1Title;
	public ContractState specFlagContract1FutureRecharge;
	public ContractState specFlagContract2Title;
	public ContractState specFlagContract2FutureRecharge;
	public ContractState specFlagContract3Title;
	public ContractState specFlagContract3FutureRecharge;

	public int walletTransactionNumber;
	public int pendingPaymentAmountWallet;

}
