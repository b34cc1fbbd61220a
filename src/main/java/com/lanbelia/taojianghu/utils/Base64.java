/*
 * Encodes bytes as Base64 text in the standard alphabet and decodes that text back to bytes.
 * encode turns each 3-byte block into four 6-bit indexes into map, pads the end with '=' and adds
 * a newline after every 76 characters. decode skips whitespace, maps each character back to 6 bits
 * and rebuilds the bytes, returning null on any character outside the alphabet.
 */
package com.lanbelia.taojianghu.utils;

import java.io.UnsupportedEncodingException;

public class Base64 {
	// 编码映射表
	private static final byte[] map = { 
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 
        'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 
        'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 
        'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 
        'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 
        't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', 
        '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'};

	public static byte[] decode(byte [] in) {
		return decode(in, in.length);
	}

	/**
	 * Base64解码
	 * @param in
	 * @param iLen
	 * @return
	 */
	public static byte[] decode(byte [] in, int iLen) {
		// Output capacity is 3 bytes per 4 input bytes; an input shorter than 4 bytes gives an
		// empty array at once.
		int n = iLen / 4 * 3;
		if(n == 0) return new byte[0];	
		byte [] out = new byte[n];
		int j = 0, nCode = 0, cnt = 0, padding = 0;

		// 去掉结尾的空白字符并统计"="的个数
		while(iLen > 0) {
			byte b = in[iLen - 1];
			if(b == '\n' || b == '\r' || b == ' ' || b == '\t') {
				iLen--;
				continue;
			}
			if(b != '=')
				break;
			padding++;
			iLen--;
		}

		for(int k = 0; k < iLen; k++) {
			byte b = in[k];
			if(b == '\n' || b == '\r' || b == ' ' || b == '\t')
				continue;

			// 查编码表
			if(b >= 'A' && b <= 'Z')
				b -= 'A';
			else if(b >= 'a' && b <= 'z')
				b -= 'G';
			else if(b >= '0' && b <= '9')
				b += 4;
			else if(b == '+')
				b = 62;
			else if(b == '/')
				b = 63;
			else 
				return null;

			// Shifts in 6 bits per character; every fourth character completes 24 bits, which are
			// split into three bytes.
			nCode = nCode << 6 | (b);
			if(cnt++ % 4 == 3) {
				// GET 3 BYTES
				out[j++] = (byte)((nCode & 0xFF0000) >> 16);
				out[j++] = (byte)((nCode & 0xFF00) >> 8);
				out[j++] = (byte)(nCode & 0xFF);
			}
		}

		// 如果有"="放在字符结尾要处理好填充位
		if(padding > 0) {
			// Shifts the leftover bits up as if the padded characters were zeros. For "QQ==",
			// nCode 1040 shifted by 12 becomes 0x410000, which gives the single byte 0x41; one '='
			// yields two bytes and two yield one.
			nCode <<= (padding * 6);
			out[j++] = (byte)((nCode & 0xFF0000) >> 16);
			if(padding == 1)
				out[j++] = (byte)((nCode & 0xFF00) >> 8);
		}
		 
		byte [] ret = new byte[j];
		System.arraycopy(out, 0, ret, 0, j);
		return ret;
	}

	/**
	 * Base64编码
	 * @param in  原始数据
	 * @return 编码后的字符串
	 * @throws UnsupportedEncodingException
	 */
	public static String encode(byte[] in, String charSet) throws UnsupportedEncodingException {
		
		int iLen = in.length;
		// The buffer holds 4/3 of the input, 3 spare bytes for rounding and padding, and one byte
		// per newline.
		int oDataLen = iLen * 4 / 3; 
		int oLen = oDataLen + 3 + (oDataLen / 76) ;  
		byte [] out = new byte[oLen]; 

		int ip = 0; //in pos
		int op = 0; //out pos 
		int crlr = 0; //已插入的换行数
		int iLast = iLen - iLen % 3;

		while (ip < iLast) {
			// 每三个字节为一组编码
			// 它们组成一个24位的缓冲区
			out[op ++] = map[(in[ip] & 0xFF)  >> 2];
			out[op ++] = map[((in[ip] & 0x03) << 4) | ((in[ip + 1] & 0xFF) >> 4)];
			out[op ++] = map[((in[ip + 1] & 0x0F) << 2) | ((in[ip + 2] & 0xFF) >> 6)];
			out[op ++] = map[in[ip + 2] & 0x3F];  
			// op minus crlr counts only Base64 characters, so a newline follows every 76 of them.
			if((op - crlr) % 76 == 0 && op != 0) {
				out[op ++] = '\n';
				crlr++;
			}
			ip += 3;
		}
       
		// 如果没有3位对齐
		switch (iLen % 3) {
		case 2:
        		// 两个字节的残留
        		out[op ++] = map[(in[iLast] & 0xFF) >> 2];
        		out[op ++] = map[((in[iLast] & 0x03) << 4) | ((in[iLast + 1] & 0xFF) >> 4)];
        		out[op ++] = map[((in[iLast + 1] & 0x0F) << 2)];
        		out[op ++] = '=';
        		break;
		case 1:
        		// 一个字节的残留
        		out[op ++] = map[(in[iLast] & 0xFF) >> 2];
        		out[op ++] = map[(in[iLast] & 0x03) << 4];
        		out[op ++] = '=';
        		out[op ++] = '=';
        		break;
		}
       
		return new String(out, 0, op, charSet);
	}

}
