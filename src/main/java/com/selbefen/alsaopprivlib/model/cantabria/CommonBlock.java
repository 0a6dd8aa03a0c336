package com.selbefen.alsaopprivlib.model.cantabria;

/**
* It contains the common elements of a block
*
*/
public class CommonBlock {
	
	//Index that points to the next free position in the block which has to be created 
	protected int index=0;
	
	//Bits concatenate
	protected String binary="";
	
	//Block information in bytes ( 16 bytes )
	protected byte[] blockData;
	
	/**
	 * Packs bits low-order first: the tail of p_binary fills the free low bits of the pending
	 * byte, and each completed byte goes to blockData[index].
	 */
	public void addBinaryTorBlock(String p_binary){
		
		int margin=8-binary.length();
		
		
		while(p_binary.length()>0){
			
			String bin;
			
			if(p_binary.length()<=margin){
				
				bin=p_binary+binary;
				p_binary="";
				
			}else{
				bin=p_binary.substring(p_binary.length()-margin, p_binary.length())+binary;
				p_binary=p_binary.substring(0, p_binary.length()-margin);
			}
			
			binary=bin;
			
			
			
			if(binary.length()==8){
				blockData[index]=(byte) Integer.parseInt(binary, 2);
				index++;
				margin=8;
				binary="";
			}
		
		}
		
		
	}
	
	/**
	 * Ignores any pending bits, so call only on a byte boundary.
	 */
	public void addBinary(byte byteValue){
		blockData[index]=byteValue;
		index++;
	}

}
