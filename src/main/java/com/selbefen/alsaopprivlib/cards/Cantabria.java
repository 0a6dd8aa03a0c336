/*
 * Runs card operations on a MIFARE Classic transit card: reading wallet or trip contracts,
 * charging or paying a wallet, and charging or paying trips. init parses fixed-width fields of the
 * request string into instance fields and calls readNecessaryBlock. That call loads the sector 0
 * and sector 1 blocks into the inherited customerBlock, initOperationBlock and endOperationBlock
 * fields. The create/recharge methods then scan contract slots 0 to 2 and write through the save
 * helpers in a set order, and they need those blocks loaded first. Each answer is a string: an
 * error is the operation value plus one in two digits followed by a three-digit code; a success is
 * the unpadded value plus one, then "000", then any data.
 */
package com.selbefen.alsaopprivlib.cards;

import android.annotation.SuppressLint;
import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;

import com.selbefen.alsaopprivlib.common.ContractFormat;
import com.selbefen.alsaopprivlib.common.ContractState;
import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.common.MoveliaMaexbicDestiny;
import com.selbefen.alsaopprivlib.common.OperationTypes;
import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.exception.AlsaOpPrivException;
import com.selbefen.alsaopprivlib.exception.CheckBlockException;
import com.selbefen.alsaopprivlib.model.cantabria.ContractBlock;
import com.selbefen.alsaopprivlib.model.cantabria.CustomerBlock;
import com.selbefen.alsaopprivlib.model.cantabria.EmissionBlock;
import com.selbefen.alsaopprivlib.model.cantabria.EndOperationBlock;
import com.selbefen.alsaopprivlib.model.cantabria.InitOperationBlock;
import com.selbefen.alsaopprivlib.model.cantabria.InitializationBlock;
import com.selbefen.alsaopprivlib.model.cantabria.RechargeBlock;
import com.selbefen.alsaopprivlib.model.cantabria.TransitBlock;

import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressLint("DefaultLocale")
public class Cantabria extends LogicCA {

    /**
     * Eight-character date fields taken from the request; they keep their "00000000" default, or
     * the value of an earlier call on this instance, when the current operation does not set them.
     */
    private String fechaEnd = "00000000";
    private String fechaInit = "00000000";
    /**
     * Wallet amount for the current operation; it is negative for PAY_WALLET.
     */
    private int amount;
    /**
     * Trip count parsed by processRequestTrip and passed as the amount for trip operations.
     */
    private int charge;
    /**
     * Destination and origin stops are only set by processRequestTrip, so wallet operations pass
     * whatever an earlier trip request on this instance left there, or 0.
     */
    private int destination = 0;
    private int titleCod = 0;
    private int origins = 0;

    /**
     * Keeps the tag connection and UID in inherited fields; every later sector read and the ID in
     * obtainContractEmissionInfo use them.
     */
    public Cantabria(MifareClassic tagComm, byte[] tagId) {
        this.tagComm = tagComm;
        this.tagId = tagId;
    }


    /**
     * Dispatches on operationType and turns the three caught exception types into error strings.
     * CheckBlockException keeps its own code, a lost tag gives ERR_GET_TAG and other library
     * exceptions give ERR_CARD_READER. An operation type with no case leaves the response null.
     */
    public String init(OperationTypes operationType, String requestString) {
        String response = null;
        try {
            switch (operationType) {
                case CAN_READ_BALANCE:
                    response = readContracts(operationType.value, ContractFormat.WALLET);
                    break;
                case CAN_READ_CONTRACT:
                    response = readContracts(operationType.value, ContractFormat.TRIP);
                    break;
                case CAN_CHARGE_WALLET:
                    // Characters 2 to 7 hold a six-digit amount, e.g. "001500" gives 1500.
                    amount = Integer.parseInt(requestString.substring(2, 8));
                    // The amount must be 1000 to 30000 and a multiple of 5. For example, 1005
                    // passes, 995 is too small and 1002 fails the modulus test.
                    if (amount < 1000 || amount > 30000 || amount % 5 != 0) {
                        response = String.format("%02d%03d", operationType.value + 1, Errors.ERR_INVALID_AMOUNT);
                    } else {
                        fechaEnd = requestString.substring(8, 16);
                        titleCod = Integer.parseInt(requestString.substring(16,20));
                        // Loading the blocks must come before the contract method, which reads
                        // customerBlock and endOperationBlock.
                        readNecessaryBlock();
                        response = createOrRechargeWalletContract(101, titleCod, origins, fechaEnd, fechaInit, amount, destination, operationType);
                    }
                    break;
                case CAN_CHARGE_TRIP:
                    processRequestTrip(requestString);
                    readNecessaryBlock();
                    // Type 0 adds trips to a contract (charge), while type 1 on the PAY_TRIP path
                    // consumes them.
                    response = createOrRechargeTripContract(101, titleCod, origins, 0, fechaEnd, fechaInit, charge, destination, operationType);
                    break;
                case PAY_TRIP:
                    processRequestTrip(requestString);
                    readNecessaryBlock();
                    response = createOrRechargeTripContract(101, titleCod, origins, 1, fechaEnd, fechaInit, charge, destination, operationType);
                    break;
                case PAY_WALLET:
                    // The field is negated, so a field of "000500" becomes -500. Only a field that
                    // parses negative yields a positive amount and is rejected, and a zero amount
                    // passes.
                    amount = -Integer.parseInt(requestString.substring(2, 8));
                    if (amount > 0) {
                        response = String.format("%02d%03d", operationType.value + 1, Errors.ERR_INVALID_AMOUNT);
                    } else {
                        readNecessaryBlock();
                        // PAY_WALLET parses no title code or dates, so the current field values
                        // are used.
                        response = createOrRechargeWalletContract(101, titleCod, origins, fechaEnd, fechaInit, amount, destination, operationType);
                    }
                    break;
            }
        } catch (CheckBlockException e) {
            response = String.format("%02d%03d", operationType.value + 1, e.getErrorCode());
        } catch (TagLostException e) {
            response = String.format("%02d%03d", operationType.value + 1, Errors.ERR_GET_TAG);
        } catch (AlsaOpPrivException e) {
            response = String.format("%02d%03d", operationType.value + 1, Errors.ERR_CARD_READER);
        }
        return response;
    }

    //Obtiene toda la información relacionada con el viaje del request
    public void processRequestTrip(String request) {
        //Obtencion origenes
        origins = Integer.parseInt(request.substring(2, 6));
        // The stop numbers are mapped through MoveliaMaexbicDestiny before being stored, and the
        // same mapping is applied to the destination.
        origins = MoveliaMaexbicDestiny.getDestinyByStop(origins);
        //Obtencion destinos
        destination = Integer.parseInt(request.substring(6, 10));
        destination = MoveliaMaexbicDestiny.getDestinyByStop(destination);
        //Obtencion numero viajes
        charge = Integer.parseInt(request.substring(10, 16));
        //Obtencion fecha incio
        fechaInit = request.substring(16, 24);
        //Obtencion fecha final
        fechaEnd = request.substring(24, 32);
        //Obtencion titleCod
        titleCod = Integer.parseInt(request.substring(32, 36));

    }

    /**
     * Uses the first active WALLET contract among slots 0 to 2 for a recharge or payment. If there
     * is none, a charge creates a wallet in the first slot that read back as empty. Slots holding
     * any contract, trip or wallet, are marked as not free.
     */
    private String createOrRechargeWalletContract(int operator, int titleCod, int origin, String endDate, String initDate, int amount,
                           int destination, OperationTypes operationType) throws AlsaOpPrivException, TagLostException, CheckBlockException{
        boolean writeWallet = false;
        boolean[] freeContract = new boolean[]{true, true, true};
        int nContract = 0;
        //Preparacion datos nuevo contrato monedero
        ContractBlock newContract = new ContractBlock();
        newContract.setOperator(255);
        newContract.setLine(0);
        newContract.setStation(origin);
        newContract.setEmission(0);
        setDateTypeAndDateValueToContractBlock(endDate, initDate, newContract);
        // Buscar un contrato monedero activo para realizar la recarga
        while (!writeWallet && nContract < 3) { // Bucle por los 3 contratos
            ContractBlock existingContract = obtainContractEmissionBlock(BLOCK_CONTRACT_NUM[nContract] / 4, false);
            if (existingContract != null) {
                freeContract[nContract] = false;
                if (existingContract.getFormat() == ContractFormat.WALLET && checkStatusContract(nContract)) { // esta activo?
                    if (existingContract.getFormat() == ContractFormat.WALLET) { // Contrato de recarga con dateType y titleCod del contrato monedero existente
                        newContract.setFormat(ContractFormat.WALLET_RECHARGE);
                        newContract.setDateType(existingContract.getDateType());
                        newContract.setTitleCod(existingContract.getTitleCod());
                    } else {
                        newContract.setFormat(ContractFormat.WALLET);
                    }
                    if (newContract.getFormat() == ContractFormat.WALLET_RECHARGE){
                        if (!writeWallet) {
                            // The slot's wallet pointer from the end-operation block picks which
                            // stored amount is current.
                            Integer amountCurrentCont = existingContract.getAmount(endOperationBlock.getWalletPointerByContract(nContract));
                            // Bounds are checked on the sum. With a balance of 300 and a payment
                            // of -500 the result is -200, giving insufficient balance. With a
                            // balance of 29000 and a charge of 2000 the result is 31000, giving
                            // invalid amount.
                            if (amountCurrentCont + amount < 0) {
                                return String.format("%02d%03d", operationType.value + 1, Errors.ERR_INSUFFICIENT_BALANCE);
                            } else if (amountCurrentCont + amount > 30000) {
                                return String.format("%02d%03d", operationType.value + 1, Errors.ERR_INVALID_AMOUNT);
                            } else {
                                //Preparacion datos nuevo contrato recarga
                                RechargeBlock rechargeBlock = new RechargeBlock();
                                rechargeBlock.setFormat(newContract.getFormat());
                                rechargeBlock.setDateType(newContract.getDateType());
                                rechargeBlock.setDateTime(newContract.getActivationDate());
                                rechargeBlock.setOperator(operator);
                                rechargeBlock.setLine(existingContract.getLine());
                                rechargeBlock.setEmission(existingContract.getEmission());
                                rechargeBlock.setStation(origin);
                                // The sum here lies between 0 and 30000, and a charge is at most
                                // 30000, so the value fits in a short.
                                rechargeBlock.setChargeValue((short) amount);
                                // The new balance is set on the existing contract at the same
                                // wallet pointer. rechargeWalletContractSave then advances the
                                // pointer in the end-operation block.
                                existingContract.setAmount(amountCurrentCont + amount, endOperationBlock.getWalletPointerByContract(nContract));
                                if (rechargeWalletContractSave(rechargeBlock, existingContract, nContract)) {
                                    writeWallet = true;
                                } else {
                                    return String.format("%02d%03d", operationType.value + 1, Errors.ERR_CARD_READER);
                                }
                            }
                        }
                    }
                }
            } else {
                freeContract[nContract] = true;
            }
            nContract++;
        }
        if (!writeWallet) { // Buscamos sitio libre para crear contrato
            // A payment never creates a wallet, so with no active wallet it fails as a zero
            // balance would.
            if (amount < 0) {
                // A payment with no active wallet finds a balance of 0.
                return String.format("%02d%03d", operationType.value + 1, Errors.ERR_INSUFFICIENT_BALANCE);
            }
            // The loop keeps going after a write, but the writeWallet guard means only the first
            // free slot is written.
            for (int i = 0; i < 3; i++) {
                if (freeContract[i]) { // Contrato NO existe, creamos uno nuevo para esta emision
                    //Preparacion datos nuevo contrato monedero
                    newContract.setFormat(ContractFormat.WALLET);
                    newContract.setGeogValidity(0);
                    if (!writeWallet) {
                        //Create purse values
                        newContract.setTitleCod(titleCod);
                        // Both purse values start at the charged amount.
                        newContract.setPurse1(amount);
                        newContract.setPurse2(amount);
                        TransitBlock newTransit = new TransitBlock();
                        if (createWalletContractSave(customerBlock, newTransit, newContract, i)) {
                            writeWallet = true;
                        } else {
                            return String.format("%02d%03d", operationType.value + 1, Errors.ERR_CARD_READER);
                        }
                    }
                }
            }
            if (!writeWallet) {
                return String.format("%02d%03d", operationType.value + 1, Errors.ERR_ALL_CONTRACT_ARE_FULL);
            }
        }
        // The success string is not zero-padded, e.g. operation value 4 gives "50000".
        return String.format("%d000%s", operationType.value + 1, 0);
    }

    /**
     * Looks for an active TRIP contract in slots 0 to 2 whose customer-block operator equals
     * operator and whose station and destination match. For a charge (type 0) it adds trips to
     * that contract. For a payment (type 1) it takes trips from it. If no contract matches, only a
     * charge creates a new contract.
     */
    private String createOrRechargeTripContract(int operator, int titleCod, int origin, int type, String endDate, String initDate, int amount, int destination, OperationTypes operationType)
            throws AlsaOpPrivException, TagLostException, CheckBlockException {
        boolean writtenTrip = false;
        int nContract = 0;
        //Create new contract
        ContractBlock newContract = new ContractBlock();
        newContract.setOperator(255);
        newContract.setLine(0);
        newContract.setStation(origin);
        newContract.setEmission(0);
        newContract.setDestination(destination);
        newContract.setTitleCod(titleCod);

        setDateTypeAndDateValueToContractBlock(endDate, initDate, newContract);
        // Searches for existing contract to write trips TRIPS PREFERS TO CHARGE CONTRACTS THAN TO CREATE NEW ONES
        while (!writtenTrip && nContract < 3) {// loop over all possible contracts
            ContractBlock existingContract = obtainContractEmissionBlock(BLOCK_CONTRACT_NUM[nContract] / 4, false);
            if (existingContract != null && existingContract.getFormat() == ContractFormat.TRIP && checkStatusContract(nContract)) { // Contract exists and is active
                newContract.setFormat(ContractFormat.TRIP);
                if (type == 0 && !writtenTrip) {
                    if (getContractOperator(nContract) == operator && existingContract.getStation().equals(newContract.getStation()) && existingContract.getDestination() == newContract.getDestination()) { // Same operator
                        // Charging simply adds the requested count to the stored trips and
                        // rewrites the contract.
                        existingContract.setTripsNumber(existingContract.getTripsNumber() + amount);
                        if (rechargeTripContractSave(existingContract, nContract)) {
                            writtenTrip = true;
                        } else {
                            return String.format("%02d%03d", operationType.value + 1, Errors.ERR_CARD_READER);
                        }
                    }
                } else if (type == 1 && !writtenTrip) {
                    if (getContractOperator(nContract) == operator && existingContract.getStation().equals(newContract.getStation()) && existingContract.getDestination() == newContract.getDestination()) { // Same operator
                        Integer currentBlockTrips = 0;
                        Integer currentRechargeTrips = 0;
                        Integer toCharge = 0;
                        newContract.setTripsNumber(amount);

                        currentBlockTrips = existingContract.getTripsNumber();

                        // The format is TRIP on this branch, so obtainRechargeContractBlock
                        // returns a ContractBlock or null and the cast holds.
                        ContractBlock rechargeBlock = (ContractBlock) obtainRechargeContractBlock(nContract, existingContract.getFormat());
                        currentRechargeTrips = rechargeBlock == null ? 0 : rechargeBlock.getTripsNumber();
                        // The payable total is the contract trips plus the pending recharge trips.
                        // For example, 3 stored plus 5 pending against a payment of 4 passes.
                        if (currentBlockTrips + currentRechargeTrips < newContract.getTripsNumber()) {
                            return String.format("%02d%03d", operationType.value + 1, Errors.ERR_INSUFFICIENT_BALANCE);
                        } else if (currentBlockTrips - newContract.getTripsNumber() > 0) {
                            toCharge = currentBlockTrips - newContract.getTripsNumber();
                            existingContract.setTripsNumber(toCharge);
                            if (saveContractBlock(existingContract, nContract)) {
                                writtenTrip = true;
                            } else {
                                return String.format("%02d%03d", operationType.value + 1, Errors.ERR_CARD_READER);
                            }
                        } else {
                            // Otherwise the pending recharge is folded in. For 3 stored, 5 pending
                            // and a payment of 4 this gives 3 + 5 - 4 = 4. Exactly 4 stored
                            // against a payment of 4 also lands here, because 0 is not above zero.
                            toCharge = currentRechargeTrips + currentBlockTrips - newContract.getTripsNumber();
                            if (chargeTripContractSave(nContract, existingContract, toCharge)) {
                                writtenTrip = true;
                            } else {
                                return String.format("%02d%03d", operationType.value + 1, Errors.ERR_CARD_READER);
                            }
                        }
                    }
                }
            }
            nContract++;
        }

        // No suitable contract found, create a new one if necessary
        if (type == 0 && !writtenTrip) {
            nContract = 0;
            while (!writtenTrip && nContract < 3) {// loop over all possible contracts
                if (getContractOperator(nContract) == 0) {
                    newContract.setFormat(ContractFormat.TRIP);
                    newContract.setGeogValidity(0);
                    newContract.setTripsNumber(amount);
                    newContract.setOperator(255);
                    TransitBlock newTransit = new TransitBlock();
                    if (createTripContractSave(customerBlock, newTransit, newContract, nContract, operator)) {
                        writtenTrip = true;
                    } else {
                        return String.format("%02d%03d", operationType.value + 1, Errors.ERR_CARD_READER);
                    }
                }
                nContract++;
            }
        }
        // Both callers pass type 0 or 1, so a payment that matches no active trip contract also
        // returns the all-contracts-full code.
        if ((type == 0 || type == 1) && !writtenTrip) {
            return String.format("%02d%03d", operationType.value + 1, Errors.ERR_ALL_CONTRACT_ARE_FULL);
        }
        return String.format("%d000%s", operationType.value + 1, 0);
    }

    //Devuelve el contracto en el bloque especificado(Si el contrato no existe devuelve null)
    private ContractBlock obtainContractEmissionBlock(int contractSector, boolean checkRecharge) throws TagLostException, CheckBlockException {
        byte[][] sectorDataByte = readSectorByte(contractSector, Utils.hexStringToByteArray(getKey(contractSector, false)), false);
        byte[][] sectorRechargeDataByte = readSectorByte(13, Utils.hexStringToByteArray(getKey(13, false)), false);
        if (sectorDataByte[0] != null) {

            ContractBlock contract = new ContractBlock(sectorDataByte[0]);
            if (checkRecharge) {
                if (sectorDataByte[1] != null && sectorDataByte[2] != null) {
                    // The slot is taken as contractSector % 10: a remainder of 0, 1 or 2 selects
                    // the flags of contract 1, 2 or 3. The same remainder also picks the block
                    // inside sector 13.
                    int nContract = contractSector % 10;
                    ContractState rechargeContractState = null;
                    if (nContract == 0) {
                        rechargeContractState = endOperationBlock.getSpecContract1FutureRechargeFlag();
                    } else if (nContract == 1) {
                        rechargeContractState = endOperationBlock.getSpecContract2FutureRechargeFlag();
                    } else if (nContract == 2) {
                        rechargeContractState = endOperationBlock.getSpecContract3FutureRechargeFlag();
                    }
                    // Only a recharge flagged CHARGED is added to the trip count, so the returned
                    // contract shows stored plus pending trips.
                    if (rechargeContractState == ContractState.CHARGED ) {
                        ContractBlock rechargeBlock = new ContractBlock(sectorRechargeDataByte[contractSector % 10]);
                        contract.setTripsNumber(contract.getTripsNumber() + rechargeBlock.getTripsNumber());
                    }
                }
            }
            return contract;
        } else {
            return null;
        }
    }
    //Obtiene valores de recarga en bloque de actualizaciones
    private Object obtainRechargeContractBlock(int contractSector, ContractFormat format) throws TagLostException, CheckBlockException {
        byte[][] sectorRechargeDataByte = readSectorByte(13, Utils.hexStringToByteArray(getKey(13, false)), false);
        if (format.equals(ContractFormat.WALLET)) {
            if (sectorRechargeDataByte[contractSector % 10] != null) {

                RechargeBlock recharge = new RechargeBlock(sectorRechargeDataByte[contractSector % 10]);
                return recharge;
            } else {
                return null;
            }
        } else if (format.equals(ContractFormat.TRIP)) {
            if (sectorRechargeDataByte[contractSector % 10] != null) {

                ContractBlock recharge = new ContractBlock(sectorRechargeDataByte[contractSector % 10]);
                return recharge;
            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * True only when the slot's title flag in the end-operation block is ACTIVATED. Slots outside
     * 0 to 2 get no flag and give false.
     */
    public boolean checkStatusContract(int nContract) {
        ContractState state = null;
        if (nContract == 0) {
            state = endOperationBlock.getSpecContract1TitleFlag();
        } else if (nContract == 1) {
            state = endOperationBlock.getSpecContract2TitleFlag();
        } else if (nContract == 2) {
            state = endOperationBlock.getSpecContract3TitleFlag();
        }
        if ((state != null) && state.equals(ContractState.ACTIVATED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes in this order: customer block (slot operator set to 101), init-operation block,
     * end-operation block, contract sector keys, transit block, then contract. It returns false at
     * the first failed write, and earlier writes are not undone.
     */
    public boolean createWalletContractSave(CustomerBlock customerBlock, TransitBlock transitBlock, ContractBlock contract, int nContract) {
        // Customer Block
        customerBlock.setContractOper(nContract, 101);
        if (!saveCustomerBlock(customerBlock)) {
            return false;
        }
        // Init operation Block
        initOperationBlock.setEndOperationBackup(endOperationBlock);
        initOperationBlock.setRecordCount(initOperationBlock.getRecordCount() + 1);//Add 1 to countRegisders
        initOperationBlock.updateSaveInitOperFlag();
        //Update initOperation
        if (!saveInitOperationBlock(initOperationBlock)) {
            return false;
        }
        // End operation Block
        endOperationBlock.setSpecContractTitleFlag(nContract);
        endOperationBlock.updateSaveEndOperFlag();
        if (!saveEndOperationBlock(endOperationBlock)) {
            return false;
        }
        // Update contract sector keys
        if (!updateKeysContractSector(nContract)) {
            return false;
        }
        // Transit block
        if (!saveTransitBlock(transitBlock, nContract, contract.getFormat())) {
            return false;
        }
        //Create contract
        if (!saveContractBlock(contract, nContract)) {
            return false;
        }
        return true;
    }

    // RECHARGE WALLET
    public boolean rechargeWalletContractSave(RechargeBlock rechargeContract, ContractBlock contract, int nContract) {
        // Init operation Block
        initOperationBlock.setEndOperationBackup(endOperationBlock);
        //Add 1 to countRegisters
        initOperationBlock.setRecordCount(initOperationBlock.getRecordCount() + 1);
        initOperationBlock.updateSaveInitOperFlag();
        //Update initOperation
        if (!saveInitOperationBlock(initOperationBlock)) {
            return false;
        }
        // End operation Block
        endOperationBlock.updateSaveEndOperFlag();
        endOperationBlock.updateWalletPointer(nContract);
        endOperationBlock.updateFutureRechargeFlag(nContract, ContractState.CHARGED);
        if (!saveEndOperationBlock(endOperationBlock)) {
            return false;
        }
        if (!saveRechargeContractBlock(rechargeContract, nContract)) {
            return false;
        }//Create contract
        if (!saveContractBlock(contract, nContract)) {
            return false;
        }
        return true;
    }

    // CREATE TRIPS CONTRACT
    public boolean createTripContractSave(CustomerBlock customerBlock, TransitBlock transitBlock, ContractBlock contract, int nContract, int operator) {
        // Customer Block
        customerBlock.setContractOper(nContract, 101);
        if (!saveCustomerBlock(customerBlock)) {
            return false;
        }
        // Init operation Block
        initOperationBlock.setEndOperationBackup(endOperationBlock);
        //Add 1 to countRegisters
        initOperationBlock.setRecordCount(initOperationBlock.getRecordCount() + 1);
        initOperationBlock.updateSaveInitOperFlag();
        //Update initOperation
        if (!saveInitOperationBlock(initOperationBlock)) {
            return false;
        }
        // End operation Block
        endOperationBlock.setSpecContractTitleFlag(nContract);
        endOperationBlock.updateSaveEndOperFlag();
        if (!saveEndOperationBlock(endOperationBlock)) {
            return false;
        }
        // Update contract sector keys
        if (!updateKeysContractSector(nContract)) {
            return false;
        }
        // Transit block
        if (!saveTransitBlock(transitBlock, nContract, contract.getFormat())) {
            return false;
        }
        //Create contract
        if (!saveContractBlock(contract, nContract)) {
            return false;
        }
        return true;
    }

    // RECHARGE TRIPS CONTRACT
    public boolean rechargeTripContractSave(ContractBlock contract, int nContract) {
        // Init operation Block
        initOperationBlock.setEndOperationBackup(endOperationBlock);
        //Add 1 to countRegisters
        initOperationBlock.setRecordCount(initOperationBlock.getRecordCount() + 1);
        initOperationBlock.updateSaveInitOperFlag();
        //Update initOperation
        if (!saveInitOperationBlock(initOperationBlock)) {
            return false;
        }
        // End operation Block
        endOperationBlock.updateSaveEndOperFlag();
        if (!saveEndOperationBlock(endOperationBlock)) {
            return false;
        }

        //Create contract
        if (!saveContractBlock(contract, nContract)) {
            return false;
        }
        return true;
    }

    /**
     * Folds a pending recharge into the contract. The future-recharge flag is set to INVALID and
     * saved first, then the recharge block is deleted and the contract is written with the merged
     * count. The init-operation block and record count are not touched.
     */
    public boolean chargeTripContractSave(Integer nContract, ContractBlock contract, Integer amount) {
        endOperationBlock.updateFutureRechargeFlag(nContract, ContractState.INVALID);
        if (!saveEndOperationBlock(endOperationBlock)) {
            return false;
        }
        if (!deleteRechargeBlock(nContract)) {
            return false;
        }
        contract.setTripsNumber(amount);
        if (!saveContractBlock(contract, nContract)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the slot's operator from the customer block; 0 means a free slot to the trip code, and
     * a slot outside 0 to 2 gives -1.
     */
    private int getContractOperator(int nContract) {
        if (nContract == 0) {
            return customerBlock.getContractOper1();
        } else if (nContract == 1) {
            return customerBlock.getContractOper2();
        } else if (nContract == 2) {
            return customerBlock.getContractOper3();
        } else {
            return -1;
        }
    }

    /**
     * Any CheckBlockException is reported as ERR_CARD_NOT_INITIALIZED, whatever its own code,
     * unlike init, which keeps e.getErrorCode().
     */
    public String readContracts(Integer operation, ContractFormat contractFormat) {
        try {
            readNecessaryBlock();
            String contractInfo = obtainContractEmissionInfo(contractFormat);
            return String.format("%d000%s", operation + 1, contractInfo);
        } catch (TagLostException e) {
            return String.format("%02d%03d", operation + 1, Errors.ERR_CARD_READER);
        } catch (CheckBlockException e) {
            return String.format("%02d%03d", operation + 1, Errors.ERR_CARD_NOT_INITIALIZED);
        }
    }

    /**
     * Loads the blocks the other methods depend on. Sector 0 gives the initialization block (block
     * 1) and the customer block (block 2). Sector 1, read with the alternative key and flag, gives
     * the emission, init-operation and end-operation blocks.
     */
    private void readNecessaryBlock() throws CheckBlockException, TagLostException{
        byte[][] sector0DataByte = null;
        byte[][] sector1DataByte = null;
        //Sector 0 read
        sector0DataByte = readSectorByte(0, Utils.hexStringToByteArray(getKey(0, false)), false);
        //Initialization block
        initializationBlock = new InitializationBlock(sector0DataByte[1]);
        //Customer block
        customerBlock = new CustomerBlock(sector0DataByte[2]);
        //Sector 1 read
        sector1DataByte = readSectorByte(1, Utils.hexStringToByteArray(getKey(1, true)), true);
        //Emission block
        emissionBlock = new EmissionBlock(sector1DataByte[0]);
        // A card whose emission flag is INVALID, CANCELED or BLACKLIST is rejected before the
        // operation blocks are parsed, and those fields keep any earlier values.
        switch (emissionBlock.getActivationFlag()) {
            case INVALID:
                throw new CheckBlockException(Errors.ERR_CARD_INACTIVATE);
            case CANCELED:
                throw new CheckBlockException(Errors.ERR_CARD_CESSATION);
            case BLACKLIST:
                throw new CheckBlockException(Errors.ERR_CARD_BLACKLIST);
            default:
                //Operation block
                initOperationBlock = new InitOperationBlock(sector1DataByte[1]);
                // The second argument is false for the block read from the card and true for the
                // backup rebuilt below.
                endOperationBlock = new EndOperationBlock(sector1DataByte[2], false);
                if (!endOperationBlock.checkCheckSum()) {
                    // The end-operation block failed its checksum. Differing save flags on the two
                    // blocks give code 30. Matching flags with a valid init-operation block give
                    // code 24. Otherwise, if the backup inside the init-operation block checks
                    // out, the end-operation block is rebuilt from bytes 5-15 of block 1.
                    if (initOperationBlock.saveInitOperFlag != endOperationBlock.saveEndOpeFlag) {
                        throw new CheckBlockException(Errors.ERR_DISTINCT_OP_START_END_FLAGS);
                    } else if (initOperationBlock.checkCheckSum()) {
                        throw new CheckBlockException(Errors.ERR_CHECKSUM_INVALID);
                    } else if (initOperationBlock.checkCheckSumBackup()) {
                        // Bytes 5-15 of block 1 (eleven bytes) hold the end-operation backup.
                        endOperationBlock = new EndOperationBlock(Arrays.copyOfRange(sector1DataByte[1], 5, 16), true);
                    } else {
                        throw new CheckBlockException(Errors.ERR_CHECKSUM_INVALID);
                    }
                }
                break;
        }
    }

    /**
     * Builds the read answer: a fixed eight-character prefix, the card ID as 12 zero-padded
     * digits, 30 zeros, then one text per slot marked with operator 101. The slot texts are
     * separated by single spaces.
     */
    private String obtainContractEmissionInfo(ContractFormat contractFormat)
            throws TagLostException, CheckBlockException {

        // ID de la emision a partir del UID de la tarjeta
        long id = ByteBuffer.wrap(Utils.reverseByteArray(tagId)).getInt() & 0xFFFFFFFFL;

        //Formatted and filled output
        String contractsInfo =  String.format("%s%12d%s", "00003334", id, "000000000000000000000000000000").replace(' ', '0');

        //Check contract 1 to write
        if (customerBlock.contractOper1 == 101) {
            // Contracts are read with checkRecharge true, so any CHARGED pending recharge trips
            // are counted. The slot's wallet pointer selects the balance shown.
            ContractBlock contract = obtainContractEmissionBlock(BLOCK_CONTRACT_NUM[0]/4, true);
            String contractInfo = contract.toString(contractFormat, endOperationBlock.contract1WalletPointer);
            if (contractInfo != "") {
                contractsInfo = contractsInfo + contractInfo + " ";
            }
        } // Del mismo modo para contractOper2 y contractOper3
        if (customerBlock.contractOper2 == 101) {
            ContractBlock contract = obtainContractEmissionBlock(BLOCK_CONTRACT_NUM[1]/4, true);
            String contractInfo = contract.toString(contractFormat, endOperationBlock.contract2WalletPointer);
            if (contractInfo != "") {
                contractsInfo = contractsInfo + contractInfo + " ";
            }
        }
        if (customerBlock.contractOper3 == 101) {
            ContractBlock contract = obtainContractEmissionBlock(BLOCK_CONTRACT_NUM[2]/4, true);
            String contractInfo = contract.toString(contractFormat, endOperationBlock.contract3WalletPointer);
            if (contractInfo != "") {
                contractsInfo = contractsInfo + contractInfo + " ";
            }
        }

        // Removes the separator left after the last contract text; with no contract text the
        // string ends in a digit and stays unchanged.
        if (" ".equals(contractsInfo.substring(contractsInfo.length() - 1,contractsInfo.length()))) {
            contractsInfo = contractsInfo.substring(0, contractsInfo.length() - 1);
        }

        return contractsInfo;
    }


}
