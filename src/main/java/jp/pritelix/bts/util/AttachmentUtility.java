package jp.pritelix.bts.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import jp.pritelix.bts.data.Attachment;
import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.MessagePacket;

/**
 * A Utility to control of the attached file.
 * @see jp.pritelix.bts.data.Attachment
 * @see jp.pritelix.bts.data.MessagePacket  #Attachment
 */
public class AttachmentUtility implements Logging {

	/** Working directory. */
	private String registBaseDir = null;

	/**
	 * Constructor
	 */
	public AttachmentUtility() {
		// The base directory is read once; a project switched later is not seen by this instance.
		registBaseDir = CurrentProject.getInsance().getBaseDir();
	}

	/**
	 * Getting the attached file to write to the workspace from the local.
	 * 
	 * @param attachments
	 *            Attachment with local file path.
	 * @return Attachment with workspace file path.
	 * @throws IOException
	 *             I/O error.
	 */
	public Attachment[] writeWorkspaceFromLocal(Attachment[] attachments)
			throws IOException {
		if (attachments == null || attachments.length == 0) {
			// Null or empty input gives null, not an empty array, so callers must check for null.
			return null;
		}

		ArrayList addNewList = new ArrayList();
		for (int i = 0; i < attachments.length; i++) {
			// Already registered attachments are skipped, so the result may be shorter than the
			// input.
			if (!attachments[i].isRegisted()) {

				Attachment res = writeWorkspaceFromLocal(attachments[i]);
				if (res != null) {
					addNewList.add(res);
				}
			}
		}

		return (Attachment[]) addNewList.toArray(new Attachment[0]);

	}

	/**
	 * Getting the attached file to write to the workspace from the local.
	 * 
	 * @param attachment
	 *            Attachment with local file path.
	 * @return Attachment with workspace file path.
	 * @throws IOException
	 *             I/O error.
	 */
	public Attachment writeWorkspaceFromLocal(Attachment attachment)
			throws IOException {
		// Registered attachments already live in the workspace and are not written again.
		if (attachment.isRegisted()) {
			return null;
		}

		// 1.Getting the attached file.
		byte[] data = IOUtility.read(attachment.getRealPath());

		// 2.Get the compressed file data.
		byte[] compressed = IOUtility.compress(data);

		// 3.Get the destination file path.
		String fileName = CipherUtility.hash(attachment.getRealPath()
				+ System.currentTimeMillis());
		// The name is a hash of the source path plus the current time, so the same file added
		// twice gets separate stored copies.
		File filePath = workspaceFile(fileName);

		// 4.Write-in to work folder.
		IOUtility.write(filePath, compressed);

		// Update of the Attachment.
		attachment.setRealPath(fileName);
		// Set only after the write succeeds; if the write fails the attachment keeps its local
		// path and stays unregistered.
		attachment.setRegisted(true);

		return attachment;
	}

	/**
	 * Getting the attached file to write to the local from the local
	 * (save function).
	 * 
	 * @param attachment
	 *            Attachment to be written.
	 * @param writePath
	 *            Write route.
	 * @throws IOException
	 *             I/O error.
	 */
	public void writeLocalFromLocal(Attachment attachment, String writePath)
			throws IOException {
		// 1.Get data from local file.
		byte[] data = IOUtility.read(attachment.getRealPath());

		// 2.Write-in to the destination file path.
		File file = new File(writePath);
		// The data is copied without compression, since the source is a local file and not a
		// workspace entry.
		IOUtility.write(file, data);
	}

	/**
	 * Getting the attached file to write to the local from the workspace (open
	 * function).
	 * 
	 * @param attachment
	 *            Attachment to decompress according.
	 * @param writePath
	 *            Write route.
	 * @throws IOException
	 *             I/O error.
	 */
	public void writeLocalFromWorkspace(Attachment attachment, String writePath)
			throws IOException {
		// 1.Get data from work folder.
		byte[] data = IOUtility.read(workspaceFile(attachment.getRealPath())
				.getPath());

		// 2.Decompress the data.
		byte[] decompressed = IOUtility.decompress(data);

		// 3.Write-in to the destination file path.
		File file = new File(writePath);
		// Workspace files are stored compressed, so they are decompressed before being written
		// out.
		IOUtility.write(file, decompressed);
	}

	/**
	 * Writing the attached file to the workspace from entity.
	 * 
	 * @param attachments
	 *            Attachment storing file data.
	 * @throws IOException
	 *             I/O error.
	 */
	public void writeWorkspaceFromEntity(Attachment[] attachments)
			throws IOException {
		// The entity bytes are written as they are, so they must already be in stored (compressed)
		// form.
		if (attachments == null) {
			return;
		}

		for (int i = 0; i < attachments.length; i++) {
			// 1.Getting the attached file.
			byte[] data = attachments[i].getAttachmentFile();

			// 2.Get the destination file path.
			File filePath = workspaceFile(attachments[i].getRealPath());

			// 3.Write-in to work folder.
			IOUtility.write(filePath, data);
		}
	}

	/**
	 * Cloning the attached file.
	 * 
	 * @param attachments
	 *            Attachment file to clone.
	 * @return Attachment cloned.
	 * @throws IOException
	 *             I/O error.
	 */
	public Attachment[] clone(Attachment[] attachments) throws IOException {
		if (attachments == null || attachments.length == 0) {
			return null;
		}

		ArrayList cloneList = new ArrayList();
		for (int i = 0; i < attachments.length; i++) {
			if (attachments[i].isRegisted()) {

				// The same Attachment object is changed and returned, not a new copy.
				Attachment res = clone(attachments[i]);
				if (res != null) {
					cloneList.add(res);
				}
			}
		}
		return (Attachment[]) cloneList.toArray(new Attachment[0]);
	}

	/**
	 * Cloning the attached file.
	 * 
	 * @param attachment
	 *            Attachment file to clone.
	 * @return Attachment cloned.
	 * @throws IOException
	 *             I/O error.
	 */
	public Attachment clone(Attachment attachment) throws IOException {
		// The bytes are copied unchanged and stay compressed.
		if (!attachment.isRegisted()) {
			return null;
		}

		// 1.Get data from work folder.
		byte[] data = IOUtility.read(workspaceFile(attachment.getRealPath())
				.getPath());

		// 2.Get the destination file path.
		String fileName = CipherUtility.hash(attachment.getRealPath()
				+ System.currentTimeMillis());
		File filePath = workspaceFile(fileName);

		// 3.Write-in to work folder.
		IOUtility.write(filePath, data);

		// 4.Update of the Attachment.
		attachment.setRealPath(fileName);

		return attachment;
	}

	/**
	 * Deleting the attached file.
	 * 
	 * @param attachments
	 *            Attachment file to delete.
	 * @throws IOException
	 *             I/O error.
	 */
	public void delete(Attachment[] attachments) throws IOException {
		if (attachments == null) {
			return;
		}

		for (int i = 0; i < attachments.length; i++) {
			// Delete the attached file.
			File filePath = workspaceFile(attachments[i].getRealPath());
			// The boolean result is ignored, so a missing or locked file fails silently.
			filePath.delete();
		}
	}

	/**
	 * Updating the entity of the attached file.
	 * 
	 * @param attachments
	 *            Array of the Attachment.
	 * @throws IOException
	 *             I/O error.
	 */
	public void read(Attachment[] attachments) throws IOException {

		if (attachments == null) {
			return;
		}

		for (int i = 0; i < attachments.length; i++) {
			// Loads the stored, still compressed bytes; unregistered entries are left as they are.
			if (attachments[i].isRegisted()) {
				// Getting the attached file.
				byte[] attach = IOUtility.read(workspaceFile(
						attachments[i].getRealPath()).getPath());

				// Updating the entity.
				attachments[i].setAttachmentFile(attach);
			}
		}
	}

	/**
	 * Updating the entity of the attached file.
	 * 
	 * @param attachmentList
	 *            List of the Attachment.
	 * @throws IOException
	 *             I/O error.
	 */
	public void read(ArrayList attachmentList) throws IOException {

		if (attachmentList == null || attachmentList.isEmpty()) {
			return;
		}

		Iterator it = attachmentList.iterator();
		while (it.hasNext()) {
			Attachment attachment = (Attachment) it.next();
			if (attachment.isRegisted()) {
				// Getting the attached file.
				byte[] attach = IOUtility.read(workspaceFile(
						attachment.getRealPath()).getPath());

				// Updating the entity.
				attachment.setAttachmentFile(attach);
			}
		}
	}

	/*
	 * //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	 * //////////////////////////////////////// HERE AFTER MESSAGE PACKET
	 * ////////////////////////////////////////
	 * //////////////////////////////////////////////////
	 * //////////////////////////////////////////////////////////////////////////////////////
	 * //////////////////////////////////
	 */

	/**
	 * Writing the attached file of the MessagePacket in the workspace from the
	 * local.
	 * 
	 * @param message
	 *            MessagePackt to be Writing.
	 * @throws IOException
	 *             I/O error.
	 */
	public void writeWorkspaceFromLocal(MessagePacket message)
			throws IOException {
		// The packet's bytes are replaced by their compressed form, so calling this twice
		// compresses twice.
		byte[] attach = message.getAttachFile();
		if (attach == null) {
			return;
		}

		// 1. Get the compressed file data.
		byte[] compressed = IOUtility.compress(attach);

		// 2. Writing data to the entity.
		message.setAttachFile(compressed);

		// 3. Write the attached file for workspace.
		File filePath = workspaceFile(message.getRealpath());
		IOUtility.write(filePath, compressed);
	}

	/**
	 * Writing the attached file of the MessagePacket in the workspace from the
	 * entity.
	 * 
	 * @param message
	 *            MessagePackt to be Writing.
	 * @throws IOException
	 *             I/O error.
	 */
	public void writeWorkspaceFromEntity(MessagePacket message)
			throws IOException {
		byte[] attach = message.getAttachFile();
		if (attach == null) {
			return;
		}

		// 1.Get the destination file path.
		File filePath = workspaceFile(message.getRealpath());

		// 2.The attached file for the output that wrote to workspace.
		IOUtility.write(filePath, attach);
	}

	/**
	 * Writing the attached file of the MessagePacket in the local from the
	 * workspace(using the save function).
	 * 
	 * @param message
	 *            MessagePackt to be Writing.
	 * @param writePath
	 *            Write root.
	 * @throws IOException
	 *             I/O error.
	 */
	public void writeLocalFromWorkspace(MessagePacket message, String writePath)
			throws IOException {
		// 1. Get the attached file data.
		byte[] data = IOUtility
				.read(workspaceFile(message.getRealpath()).getPath());

		// 2. Decompress the attached file data.
		byte[] decomprezzed = IOUtility.decompress(data);

		// 3.Write-in to the destination path.
		File file = new File(writePath);
		IOUtility.write(file, decomprezzed);
	}
	
	/**
	 * Deleting the attached file.
	 * 
	 * @param message
	 *            MessagePackt to be Deleting.
	 * @throws IOException
	 *             I/O error.
	 */
	public void delete(MessagePacket message) throws IOException {
		if (message == null) {
			return;
		}

		// Deleting the attached file.
		File filePath = workspaceFile(message.getRealpath());
		// The result of delete is ignored; a failed delete raises no error.
		filePath.delete();
	}

	/**
	 * Resolving a file name inside the working directory.
	 * 
	 * @param realPath
	 *            File name relative to the working directory.
	 * @return File in the working directory.
	 * @throws IOException
	 *             The name points outside the working directory.
	 */
	private File workspaceFile(String realPath) throws IOException {
		// The name is joined straight onto the base string, so the base must end with a separator.
		File file = new File(registBaseDir + realPath);
		// The parent of base+"x" gives the base directory whether or not it ends in a separator,
		// then canonicalizes it.
		String base = new File(new File(registBaseDir + "x").getAbsoluteFile()
				.getParent()).getCanonicalPath();
		// Adding a trailing separator stops a sibling such as "base2" from passing the prefix test
		// for "base".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		// Canonical paths resolve ".." and links, so a name that leaves the working directory is
		// refused.
		if (realPath == null || !file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid attachment path: " + realPath);
		}
		return file;
	}
}
