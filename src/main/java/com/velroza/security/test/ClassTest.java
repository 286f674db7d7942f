package com.velroza.security.test;

/**
 * Checks whether the class named by the first argument can be loaded.
 */
public class ClassTest {

	public ClassTest() {
	}

	public static void main(String[] args) {
		try{
			// Class.forName also runs static initializers; on success nothing is printed.
			Class.forName(args[0]);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
}
